/*
 * Defines an O₂ air sensor accessory with a fixed key, label and percent unit, typed as SENSOR and
 * drawn in a fixed light blue.
 */
package psi.bioreactor.plugin.def.core.gasanalyzer;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;

public class O2AirSensorBase extends AccessoryBase
{
    public static final String KEY = "o2-air";
    public static final String LABEL = "GA O₂ air";
    /**
     * Slightly lighter than the dissolved O₂ colour (20, 150, 200).
     */
    public static final Color COL = new Color(25, 175, 230);

    public O2AirSensorBase(final String sysKey)
    {
        super(KEY, sysKey, LABEL, "%", "0.##", 0, 100);
    }
    @Override
    public EAccessoryType getType()
    {
        return EAccessoryType.SENSOR;
    }
    @Override
    public Color getGraphColor()
    {
        return COL;
    }
}
