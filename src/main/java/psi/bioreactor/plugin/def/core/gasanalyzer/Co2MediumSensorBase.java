/*
 * Defines a dissolved CO₂ sensor accessory whose unit is chosen by the caller. It supports a
 * single calibration type, and its packet form carries the error, the calibration id and the
 * raw-measure flag.
 */
package psi.bioreactor.plugin.def.core.gasanalyzer;

import java.awt.Color;
import java.io.IOException;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;

public class Co2MediumSensorBase extends AccessoryBase implements PacketSerializable
{
    public static final String KEY = "co2-medium";
    public static final String LABEL = "GA CO₂ dissolved";

    public Co2MediumSensorBase(final String sysKey, final String unit)
    {
        super(KEY, sysKey, LABEL, unit, "0.#", 0, Double.NaN);
    }
    @Override
    public EAccessoryType getType()
    {
        return EAccessoryType.SENSOR;
    }
    @Override
    public Color getGraphColor()
    {
        return Color.GRAY;
    }
    @Override
	public ECalibFunction getCalibFunction(final String calibType) {
    	// Only "std" is known, and it maps to EXP. Any other name throws IllegalArgumentException,
    	// and a null name throws NullPointerException from the switch.
    	switch (calibType){
		case "std": return ECalibFunction.EXP;
		default: throw new IllegalArgumentException(calibType);
    	}
	}
    @Override
	public int getMinCalibPoints(final String calibType) {
    	// A "std" calibration needs at least three points, and other types throw just as in
    	// getCalibFunction.
    	switch (calibType){
		case "std": return 3;
		default: throw new IllegalArgumentException(calibType);
    	}
	}
	@Override
	public ParBase serialize() {
		// Items are written in the order error, "std" calibration id, raw flag, and deserialize
		// reads them back by those positions.
		return ParSequence.newVA(getError(), getCalibrationId("std"), isRawMeasure());
	}
	@Override
	public void deserialize(final ParBase par) throws IOException {
		// A null parameter leaves the sensor unchanged. Otherwise items 0 and 1 are required, and
		// item 2 is read only when present, so a two-item sequence keeps the current raw flag.
		if (!par.isNull()) {
			setError(par.getItem(0).getString());
			putCalibrationId("std", par.getItem(1).getInt());
			if (par.getArray().length > 2)
				setRawMeasure(par.getItem(2).getBool());			
		}
	}
}
