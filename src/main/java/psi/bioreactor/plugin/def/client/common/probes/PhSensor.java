/*
 * Client-side pH probe wrapping a PhSensorBase keyed by its subsystem, able to measure raw and
 * calibrate only by "std".
 */
package psi.bioreactor.plugin.def.client.common.probes;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.plugin.def.core.common.probes.PhSensorBase;

/**
 * pH sensor
 */
public class PhSensor<U extends DeviceSubSystem> extends ClientAccessoryBase<PhSensorBase, U>
{
	public PhSensor(U sys)
		{
		super(new PhSensorBase(sys.getKey()), sys);
		}

	/**
	 * Always true
	 */
	@Override
	public boolean canMeasureRaw()
		{
		return true;
		}
	
	
	@Override
	public ClientAccessoryCalibration createCalibration(String calibType)
		{
		switch (calibType)
			{
			case "std":
				{
				ClientAccessoryCalibration calib = new ClientAccessoryCalibration(this, calibType, Role.WRITER);
				// The "std" calibration uses two standards, 7 and 10, and needs the writer role.
				calib.setStandards(new double[]
						{7, 10});
				return calib;
				}
			default:
				// Other types, including a differently cased "STD", fail here; a null calibType
				// already throws NullPointerException at the switch.
				throw new IllegalArgumentException("Unsupported calibration type: " + calibType);
			}
		}

	}
