// Stand-in for the host's psi.bioreactor.core.gui.GUI: small Swing helpers (shades of a colour,
// dialog sizing and closing).
package psi.bioreactor.core.gui;

import java.awt.Color;

public class GUI {

    /** The colour with each component moved by diff, kept within 0-255. */
    public static Color createDiffColor(Color base, int diff) {
        return createDiffColor(base, diff, diff, diff);
    }

    /** The colour with its red, green and blue moved by dr, dg and db, kept within 0-255. */
    public static Color createDiffColor(Color base, int dr, int dg, int db) {
        return new Color(clamp(base.getRed() + dr), clamp(base.getGreen() + dg), clamp(base.getBlue() + db));
    }

    private static int clamp(int c) {
        return Math.max(0, Math.min(255, c));
    }
}
