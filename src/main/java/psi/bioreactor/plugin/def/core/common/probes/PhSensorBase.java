/*
 * Describes a pH sensor on a 0 to 14 scale with two calibration types. "std" is fitted linearly
 * from at least two points, and "temp" uses no function and needs no points. The packet form holds
 * both calibration ids and the raw-measure flag, and deserialize reads them back in the same
 * order.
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
 * pH sensor.
 */
public class PhSensorBase extends AccessoryBase implements PacketSerializable {
    protected static final double MIN_PH = 0;
    protected static final double MAX_PH = 14;
	public static final String KEY = "ph";

    public PhSensorBase(String sysKey) {
        // Key, label and unit are fixed, so every instance shares KEY. MIN_PH and MAX_PH are
        // passed as the last two base arguments.
        super(KEY, sysKey, "pH", "_ph", "0.##", MIN_PH, MAX_PH);
    }

    @Override
    public EAccessoryType getType() {
        return EAccessoryType.SENSOR;
    }

    @Override
    public Color getGraphColor() {
        return Color.GREEN;
    }

	@Override
	public int getGraphStyle() {
		return super.getGraphStyle() | 0x1000;
	}


    // ---------------------------------------------------
    // Calibration target implementation
    // ---------------------------------------------------

    @Override
    public ECalibFunction getCalibFunction(String calibType) {
        // Types other than "std" and "temp" throw IllegalArgumentException. A null type throws
        // NullPointerException from the string switch.
        switch (calibType) {
            case "std":
                return ECalibFunction.LIN;
            case "temp":
                return ECalibFunction.NONE;
        }
        throw new IllegalArgumentException(calibType);
    }

    @Override
    public int getMinCalibPoints(String calibType) {
        // This method accepts the same two types as getCalibFunction. A new type needs a case in
        // both methods, and in serialize and deserialize if it has its own id.
        switch (calibType) {
            case "std":
                return 2;
            case "temp":
                return 0;
        }
        throw new IllegalArgumentException(calibType);
    }


    // ---------------------------------------------------
    // Serialization
    // ---------------------------------------------------

    @Override
    public ParBase serialize() {
        // The item order is std id, temp id, raw flag, matching the reads in deserialize.
        int stdId = getCalibrationId("std");
        int tempId = getCalibrationId("temp");
        return ParSequence.newVA(new Object[]{stdId, tempId, isRawMeasure()});
    }

    @Override
    public void deserialize(ParBase o) throws IOException {
        // A null packet keeps the current ids and flag. Unlike the CO₂ sensor, item 2 is read
        // unconditionally, so a non-null packet must hold all three items.
        if (!o.isNull()) {
            putCalibrationId("std", o.getItem(0).getInt());
            putCalibrationId("temp", o.getItem(1).getInt());
            setRawMeasure(o.getItem(2).getBool());
        }
    }
}
