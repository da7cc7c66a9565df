/*
 * Reports the measured temperature as a sensor accessory with key "temperature", a range of 0 to
 * 60 °C and a fixed orange graph colour. It declares no calibration.
 */
package psi.bioreactor.plugin.def.core.common.thermo;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;

public class ThermoSensorBase extends AccessoryBase {
	
	public static final String KEY = "temperature";
	public static final String LABEL = "Current temperature";
	public static final String UNIT = "°C";
	
	public static final double MIN_TEMP = 0d, MAX_TEMP = 60d;
	
	public ThermoSensorBase(String sysKey) {
		this(sysKey, LABEL);
	}
	
	public ThermoSensorBase(String sysKey, String label) {
		super(KEY, sysKey, label, UNIT, "0.#", MIN_TEMP, MAX_TEMP);
	}
	
	@Override
	public EAccessoryType getType() {
		return EAccessoryType.SENSOR;
	}
	
	@Override
	public Color getGraphColor() {
		return Color.ORANGE;
	}
	
	@Override
	public int getGraphStyle() {
		// Sets the same 0x1000 style bit as the thermal regulator.
		return super.getGraphStyle() | 0x1000;
	}

	@Override
	public ECalibFunction getCalibFunction(String calibType) {
		// Every calibration type gets no calibration function, and the next method requires zero
		// calibration points.
		return ECalibFunction.NONE; 
	}
	
	@Override
	public int getMinCalibPoints(String calibType) {
		return 0;
	}
}
