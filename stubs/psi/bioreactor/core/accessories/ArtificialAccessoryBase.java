// Stand-in for the host's psi.bioreactor.core.accessories.ArtificialAccessoryBase: the model of a derived accessory
// (a raw value of a sensor, a sum or a quotient) that has no sub-system key of its own.
package psi.bioreactor.core.accessories;

import java.awt.Color;

import psi.bioreactor.core.scripting.accessories.EAccessoryType;

public class ArtificialAccessoryBase extends AccessoryBase {

    private final Color color;

    public ArtificialAccessoryBase(String key, String name, Color color, String unit, String fmtString, double min, double max) {
        super(key, null, name, unit, fmtString, min, max);
        this.color = color;
    }

    @Override
    public EAccessoryType getType() {
        return EAccessoryType.EXTRA_SENSOR;
    }

    @Override
    public Color getGraphColor() {
        return color;
    }
}
