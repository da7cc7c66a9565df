/*
 * Read-only sensor for the gas mixer's measured total flow, sharing the regulator's unit and
 * format and plotted in its own pink colour.
 */
package psi.bioreactor.plugin.def.core.gasmixer;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;

public class GasMixerFlowSensBase extends AccessoryBase
{
    public static final Color COL = new Color(255,140,255);

    public GasMixerFlowSensBase( String sysKey )
    {
        // Lower bound 0 and a NaN upper bound, as for the flow regulator.
        super( "flow-sens", sysKey, "GM current flow", GasMixerConstants.UNIT_MIN_RANGE_L, GasMixerConstants.ABS_FMT, 0, Double.NaN );
    }


    public EAccessoryType getType()
    {
        return EAccessoryType.SENSOR;
    }

    public Color getGraphColor()
    {
        return COL;
    }


}
