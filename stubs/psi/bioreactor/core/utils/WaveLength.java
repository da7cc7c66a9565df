// Stand-in for the host's psi.bioreactor.core.utils.WaveLength: the colour of light of a wavelength.
package psi.bioreactor.core.utils;

import java.awt.Color;

public class WaveLength {

    /** The visible colour of a wavelength in nm (380-780; outside shows dark grey), with gamma correction. */
    public static Color wvColor(float waveLengthNm, float gamma) {
        double w = waveLengthNm, r = 0, g = 0, b = 0;
        if (w >= 380 && w < 440) { r = (440 - w) / 60; b = 1; }
        else if (w >= 440 && w < 490) { g = (w - 440) / 50; b = 1; }
        else if (w >= 490 && w < 510) { g = 1; b = (510 - w) / 20; }
        else if (w >= 510 && w < 580) { r = (w - 510) / 70; g = 1; }
        else if (w >= 580 && w < 645) { r = 1; g = (645 - w) / 65; }
        else if (w >= 645 && w <= 780) { r = 1; }
        else return Color.DARK_GRAY;
        return new Color(level(r, gamma), level(g, gamma), level(b, gamma));
    }

    private static int level(double c, float gamma) {
        return c == 0 ? 0 : (int) Math.round(255 * Math.pow(c, gamma));
    }
}
