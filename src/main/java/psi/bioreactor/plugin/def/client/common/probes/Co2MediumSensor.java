/*
 * Client-side dissolved-CO₂ probe: wraps a Co2MediumSensorBase built from the subsystem key, a
 * fixed label and the caller's unit, reports raw measurement as available, and creates writer-role
 * calibrations.
 */
package psi.bioreactor.plugin.def.client.common.probes;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.plugin.def.core.common.probes.Co2MediumSensorBase;

/**
 * CO<sub>2</sub> sensor
 */
public class Co2MediumSensor<U extends DeviceSubSystem> extends ClientAccessoryBase<Co2MediumSensorBase, U>
{
	
	public Co2MediumSensor(U sys, String unit)
		{
		super(new Co2MediumSensorBase(sys.getKey(), "CO₂ dissolved", unit), sys);
		}

	@Override
	public boolean canMeasureRaw()
		{
		return true;
		}
	
	@Override
	public ClientAccessoryCalibration createCalibration(String calibType)
		{
		// Any calibType string is accepted unchecked, unlike the pH sensor's switch.
		ClientAccessoryCalibration calib = new ClientAccessoryCalibration(this, calibType, Role.WRITER);
		return calib;
		}

	
	}
