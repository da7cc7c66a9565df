/*
 * Models a dissolved O₂ or H₂ sensor accessory whose integer mode picks its key, default label and
 * plot color. Calibration is keyed by the types "std" and "temp", each with its own function and
 * minimum point count, and other types are rejected. Serialization packs both calibration ids and
 * the raw-measure flag into a positional sequence that deserialize reads back in the same order.
 */
package psi.bioreactor.plugin.def.core.common.probes;

import java.awt.Color;
import java.io.IOException;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;

/**
 * Dissolved O₂ / H₂ sensor.
 */
public class O2H2SensorBase extends AccessoryBase implements PacketSerializable {
	public static final String O2_KEY = "o2";
	public static final String H2_KEY = "h2";
    public static final Color COL_O2 = new Color(20, 150, 200);
    public static final Color COL_H2 = new Color(50, 100, 255);
    public static final String DEFAULT_O2_LABEL = "O₂ dissolved";
	public static final String DEFAULT_H2_LABEL = "H₂ dissolved";
    public static final int O2_MODE = 0;
    public static final int H2_MODE = 1;
    private int mode;

    public O2H2SensorBase(int mode, String sysKey) {
        // The key and label are derived from the mode argument because the super call must run
        // before the field is set; mode 1 gives key "h2" and label "H₂ dissolved".
        super(key(mode), sysKey, label(mode), "%", "0.##", 0, Double.NaN);
        this.mode = mode;
    }

    @Override
    public EAccessoryType getType() {
        return EAccessoryType.SENSOR;
    }

    private static String key(int m) {
	    // Only O2_MODE maps to the O₂ values; any other int, such as 5, falls through to H₂, as it
	    // also does in label and getGraphColor.
	    return m == O2_MODE ? O2_KEY : H2_KEY;
    }

	private static String label(int m) {
		return m == O2_MODE ? DEFAULT_O2_LABEL : DEFAULT_H2_LABEL;
	}

    @Override
    public Color getGraphColor() {
        return mode == O2_MODE ? COL_O2 : COL_H2;
    }

	@Override
	public int getGraphStyle() {
		// Keeps every inherited style bit and sets 0x1000 on top of them.
		return super.getGraphStyle() | 0x1000;
	}

	public int getMode() {
        return mode;
    }


    // ---------------------------------------------------
    // Calibration target implementation
    // ---------------------------------------------------

    @Override
    public ECalibFunction getCalibFunction(String calibType) {
        switch (calibType) {
            case "std":
                return ECalibFunction.LIN_O2;
            case "temp":
                return ECalibFunction.TEMP_O2;
        }
        // Reached for any type other than std or temp.
        throw new IllegalArgumentException(calibType);
    }

    @Override
    public int getMinCalibPoints(String calibType) {
        switch (calibType) {
            case "std":
                return 2;
            case "temp":
                return 3;
        }
        throw new IllegalArgumentException(calibType);
    }


// ---------------------------------------------------
    // Serialization
    // ---------------------------------------------------

    @Override
    public ParBase serialize() {
        int stdId = getCalibrationId("std");
        int tempId = getCalibrationId("temp");
        // Item order is the format: index 0 std id, 1 temp id, 2 raw flag, matching the reads in
        // deserialize.
        return ParSequence.newVA(new Object[]{stdId, tempId, isRawMeasure()});
    }

    @Override
    public void deserialize(ParBase o) throws IOException {
        // A null packet leaves the current calibration ids and raw flag unchanged.
        if (!o.isNull()) {
            putCalibrationId("std", o.getItem(0).getInt());
            putCalibrationId("temp", o.getItem(1).getInt());
            setRawMeasure(o.getItem(2).getBool());
        }
    }
}
