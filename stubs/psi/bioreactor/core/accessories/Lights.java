// Stand-in for the host's psi.bioreactor.core.accessories.Lights: colours of named lights and
// lookup of a light by its channel.
package psi.bioreactor.core.accessories;

import java.awt.Color;
import java.util.Map;

public class Lights {

    /** The colour of a light by its name: a colour letter or word ("r", "red", "w", "blue", ...). */
    public static Color getColor(String lightName) {
        String n = lightName == null ? "" : lightName.toLowerCase();
        if (n.startsWith("r")) return Color.RED;
        if (n.startsWith("g")) return Color.GREEN;
        if (n.startsWith("b")) return Color.BLUE;
        if (n.startsWith("y")) return Color.YELLOW;
        if (n.startsWith("o")) return Color.ORANGE;
        if (n.startsWith("c")) return Color.CYAN;
        if (n.startsWith("u") || n.startsWith("v")) return Color.MAGENTA;
        if (n.startsWith("i") || n.startsWith("f")) return Color.RED.darker();
        return Color.GRAY;
    }

    /** The light on that channel, or null. */
    public static <L extends Light> L getByChannel(Map<Integer, L> lights, int channel) {
        for (L l : lights.values())
            if (l.getChannel() == channel)
                return l;
        return null;
    }
}
