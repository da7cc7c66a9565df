/*
 * Shared values for the gas mixer accessories: flow mode codes, part counts that pick percent or
 * ppm display, number formats, unit strings and the valve minimum-flow fraction, plus the valve
 * naming helper.
 */
package psi.bioreactor.plugin.def.core.gasmixer;

import java.awt.Color;

public class GasMixerConstants
{
    public static final int MAX_VALVES = 4;

    public static final int MODE_NONE = -1;
    public static final int MODE_ABS = 0;
    public static final int MODE_PERC = 1;

    public static final int PERC_PARTS = 100;
    public static final int PPM_PARTS = 1000000;

    public static final String ABS_FMT = "0.#";
    public static final String PERC_FMT = "0.##";
    public static final String PPM_FMT = "0";

    public static final String UNIT_MIN_RANGE_L = "ml/min@400";
    public static final String UNIT_MIN_RANGE_ML = "ml/min@20";

    public static final double MIN_VALVE_THRESHOLD = 0.02;

    static final Color COL = new Color( 40, 80, 255 );

    public static final String ABS_MODE_CTRL = "_abs-mode";

    public static String valveName( int valveIdx, GasType gasType, String suffix )
    {
        final String gasName = gasType.getLabel();
        // For valve 2 with GAS_O2 and suffix "target" this gives "GM valve #2 O₂ target".
        return "GM valve #" + valveIdx + " " + gasName + " " + suffix;
    }
}
