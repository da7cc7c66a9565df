/*
 * Describes an O₂ air sensor accessory reported in percent and drawn in a fixed light blue, with
 * no calibration or serialization overrides of its own.
 */
package psi.bioreactor.plugin.def.core.common.probes;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;

/**
 * O₂ air sensor.
 */
public class O2AirSensorBase extends AccessoryBase {
    public static final String KEY = "o2-air";
	public static final String DEFAULT_LABEL = "O₂ air";
    public static final Color COL = new Color(25, 175, 230);


    /**
     * The key comes from the caller rather than KEY. The unit is always "%", and 0 and 100 are
     * passed as the last two base arguments.
     */
    public O2AirSensorBase(String key, String sysKey, String label) {
        super(key, sysKey, label, "%", "0.##", 0, 100);
    }

    @Override
    public EAccessoryType getType() {
        return EAccessoryType.SENSOR;
    }

    @Override
    public Color getGraphColor() {
        return COL;
    }
}
