/*
 * Describes a dissolved CO₂ probe as a sensor accessory drawn in gray, with a single calibration
 * type "std" that fits an exponential function from at least three points. Its packet form carries
 * the error text, the std calibration id and the raw-measure flag, in that order. serialize writes
 * these fields and deserialize reads them back by position, so the two methods must change
 * together.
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
 * Dissolved CO₂ sensor.
 */
public class Co2MediumSensorBase extends AccessoryBase implements PacketSerializable {
    /**
     * Every instance shares this key, because the constructor passes KEY to the base class and
     * takes no key argument, unlike the O₂ classes.
     */
    public static final String KEY = "co2-medium";
	public static final String DEFAULT_LABEL = "CO₂ dissolved";

    public Co2MediumSensorBase(String sysKey, String label, String unit) {
        super(KEY, sysKey, label, unit, "0.#", 0, Double.NaN);
    }

    @Override
    public EAccessoryType getType() {
        return EAccessoryType.SENSOR;
    }

    @Override
    public Color getGraphColor() {
        return Color.GRAY;
    }


    // ---------------------------------------------------
    // Calibration target implementation
    // ---------------------------------------------------

    @Override
    public ECalibFunction getCalibFunction(String calibType) {
        // Only "std" is recognised. Any other type, even "temp", which the pH sensor accepts,
        // throws IllegalArgumentException with the given name. A null type throws
        // NullPointerException from the string switch.
        switch (calibType) {
            case "std":
                return ECalibFunction.EXP;
        }
        throw new IllegalArgumentException(calibType);
    }

    @Override
    public int getMinCalibPoints(String calibType) {
        switch (calibType) {
            case "std":
                return 3;
        }
        throw new IllegalArgumentException(calibType);
    }


    // ---------------------------------------------------
    // Serialization
    // ---------------------------------------------------

    @Override
    public ParBase serialize() {
        // The item order is error, std calibration id, raw flag, and deserialize reads items 0, 1
        // and 2 by exactly these positions.
        return ParSequence.newVA(new Object[]{
            getError(), getCalibrationId("std"), isRawMeasure()
        });
    }

    @Override
    public void deserialize(ParBase o) throws IOException {
        // A null packet leaves the current error, calibration id and raw flag unchanged.
        if (!o.isNull()) {
            setError(o.getItem(0).getString());
            putCalibrationId("std", o.getItem(1).getInt());
            // The raw flag is optional. A two-item sequence still sets the error and calibration
            // id and keeps the current raw flag.
            if (o.getArray().length > 2) {
                setRawMeasure(o.getItem(2).getBool());
            }
        }
    }
}
