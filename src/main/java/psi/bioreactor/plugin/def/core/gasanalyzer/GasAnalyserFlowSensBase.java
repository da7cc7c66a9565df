/*
 * Defines a flow sensor accessory typed as SENSOR and drawn in pale magenta. It uses the same unit
 * as the flow regulator and adds no phase or serialization overrides.
 */
package psi.bioreactor.plugin.def.core.gasanalyzer;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;

public class GasAnalyserFlowSensBase extends AccessoryBase
{
    public static final Color COL = new Color(255, 160, 255);

    public GasAnalyserFlowSensBase(final String sysKey)
    {
        super("flow-sens", sysKey, "GA current flow", "ml/min@400", "0.#", 0, Double.NaN);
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
