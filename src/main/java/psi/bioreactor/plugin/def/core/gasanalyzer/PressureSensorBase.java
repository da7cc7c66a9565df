/*
 * Defines a pressure sensor accessory with a fixed key, label and kPa unit, typed as SENSOR and
 * drawn in dark grey.
 */
package psi.bioreactor.plugin.def.core.gasanalyzer;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;

public class PressureSensorBase extends AccessoryBase
{
    public PressureSensorBase(final String sysKey)
    {
        super("pressure", sysKey, "GA pressure", "kPa", "0.###", 0, 1000);
    }
    @Override
    public EAccessoryType getType()
    {
        return EAccessoryType.SENSOR;
    }
    @Override
    public Color getGraphColor()
    {
        return Color.DARK_GRAY;
    }
}
