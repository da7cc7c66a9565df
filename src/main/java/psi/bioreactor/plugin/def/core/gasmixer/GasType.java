/*
 * Lists the gases a mixer valve can carry, each with a display label and a part count that decides
 * its relative unit. The constructor derives from that count both a relative unit and an absolute
 * flow unit, and fromIdx turns a stored ordinal back into a constant.
 */
package psi.bioreactor.plugin.def.core.gasmixer;

import java.awt.Color;

public enum GasType
{
    /**
     * Constant order is the stored index: serialize writes ordinal(), so reordering changes what
     * saved data decodes to.
     */
    GAS_CO2( "CO\u2082", GasMixerConstants.PPM_PARTS ),
    GAS_AIR( "Air", GasMixerConstants.PERC_PARTS ),
    GAS_N2( "N\u2082", GasMixerConstants.PERC_PARTS ),
    GAS_AR( "Ar", GasMixerConstants.PPM_PARTS ),
    GAS_H2( "H\u2082", GasMixerConstants.PPM_PARTS ),
    GAS_CH4( "CH\u2084", GasMixerConstants.PPM_PARTS ),
    GAS_HE( "He", GasMixerConstants.PPM_PARTS ),
    GAS_O2( "O\u2082", GasMixerConstants.PERC_PARTS ),
    GAS_X( "?", GasMixerConstants.PERC_PARTS );

    private int relParts;
    private String label;
    private String percUnit;
    private String absUnit;

    public static GasType fromIdx( int idx )
    {
        if ( idx >= 0 && idx < values().length )
        {
            return values()[idx];
        }
        // Negative or too-large indexes yield GAS_X instead of an exception.
        return GAS_X;
    }

    private GasType( String lbl, int rel )
    {
        this.label = lbl;
        this.relParts = rel;
        switch ( relParts )
        {
            // Only PPM_PARTS gives ppm and the ml-range unit; every other count, here PERC_PARTS,
            // gives percent.
            case GasMixerConstants.PPM_PARTS:
                percUnit = "ppm";
                absUnit = GasMixerConstants.UNIT_MIN_RANGE_ML;
                break;

            default:
                percUnit = "%";
                absUnit = GasMixerConstants.UNIT_MIN_RANGE_L;
                break;
        }
    }

    public int getIdx()
    {
        return ordinal();
    }

    public String getLabel()
    {
        return label;
    }

    public Color getColor()
    {
        return GasMixerConstants.COL;
    }

    public String getPercUnit()
    {
        return percUnit;
    }

    public int getRelUnitParts()
    {
        return relParts;
    }

    public String getAbsUnit()
    {
        return absUnit;
    }

    public String toString()
    {
        return getLabel();
    }

}
