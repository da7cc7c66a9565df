package psi.bioreactor.plugin.def.core.multicultivator;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

/**
 * Encapsulates a water level sensor in Multi-Cultivator device.<br>
 * <br>
 * Independent of a hw version / revision.<br>
 * Handles sensor's values.
 */
public class WaterLevelBase extends AccessoryBase {

    /**
     * No water.
     */
    public static final int LEVEL_LOW = 0;

    /**
     * Water present.
     */
    public static final int LEVEL_OK = 1;

    /**
     * No data available.
     */
    public static final int LEVEL_NONE = -1;


    /**
     * Well known key of each Water level accessory.
     */
    public final static String KEY = "level";

    /**
     * System key for single Water level accessory.
     */
    public final static String SYS_KEY = "water";


    /**
     * Constructor
     */
    public WaterLevelBase(String sysKey) {
        super(KEY, SYS_KEY, "Water level", "_level", "0", 0, 1);
    }


    @Override
    public EAccessoryType getType() {
        return EAccessoryType.SENSOR;
    }
    // =================================================================================================================
    // View worthy methods

    @Override
    public Color getGraphColor() {
        return Color.MAGENTA;
    }

    // =================================================================================================================
    // Phase structure specific methods

    @Override
    public AbstractPhase<?>[] supportedPhaseTypes() {
        return null; // no phases supported
    }
}
