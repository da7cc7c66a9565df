/*
 * Describes a level sensor whose kind (vessel, barrel or buffer) is chosen by an int. Two static
 * switches map that int to an accessory key and a display name. Readings are the LEVEL_ constants,
 * possibly raised by UNSTABLE_ADD. The sensor returns null from supportedPhaseTypes, so it offers
 * no protocol phases.
 */
package psi.bioreactor.plugin.def.core.br.level;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class LevelSensorBase extends AccessoryBase
{
    public static final String SYS_KEY = "levels";
    
    // Values of levels
    public static final int LEVEL_LOW = 0;
    public static final int LEVEL_OK = 1;
    public static final int LEVEL_HIGH = 2;
    public static final int LEVEL_CRITICAL = 3;
    public static final int LEVEL_ERROR = 0xFF;

    /** Added to level value if it is marked as unstable */
    public static final int UNSTABLE_ADD = 1000;
    
    // Sensor types
    public static final int SENSOR_VESSEL = 0;
    public static final int SENSOR_BARREL = 1;
    public static final int SENSOR_BUFFER = 2;
    
    /**
     * Equals the number of SENSOR_ constants, which run from 0 to 2.
     */
    public static final int MAX_SENSORS = 3;
    
    /**
     * Any type outside 0 to 2 falls through to the placeholder "xxx", so all unknown types share
     * one key.
     */
    public static final String typeKey(int t)
    {
        switch(t)
        {
        case SENSOR_VESSEL: return "level-vessel";
        case SENSOR_BARREL: return "level-barrel";
        case SENSOR_BUFFER: return "barrel-buffer";
        }
        return "xxx";
    }
    
    private static final String typeName(int t)
    {
        switch(t)
        {
        case SENSOR_VESSEL: return "Vessel level";
        case SENSOR_BARREL: return "Barrel level";
        case SENSOR_BUFFER: return "Barrel buffer";
        }
        return "xxx";
    }
    
    
    
    private int type;
    
    public LevelSensorBase(int type, String sysKey)
    {
        // typeKey and typeName are static so they can be evaluated inside the super call before
        // this.type is set.
        super(typeKey(type), sysKey, typeName(type), "_level", "0", 0.0, 2.0);
        this.type = type;
    }

    @Override
    public EAccessoryType getType() { return EAccessoryType.SENSOR; }

    public int getSensorType() { return type; }
    
    @Override public Color getGraphColor() { return Color.MAGENTA; }
    
    /**
     * Returns null rather than an empty array, so callers must treat null as no phases.
     */
    @Override public AbstractPhase<?>[] supportedPhaseTypes() { return null; }
    
    @Override public int getGraphStyle() { return 0; }
}
