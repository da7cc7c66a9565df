/*
 * Client-side device of type "LightPen". It is a CommandDevice with one subsystem, LightSubSystem,
 * which requests the pen's settings and holds its light sensor accessory.
 */
package psi.bioreactor.plugin.def.client.lightpen;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.client.live.CommandDevice;

public class DeviceLightPen extends CommandDevice {

	private static final Logger logger = Logger.getLogger(DeviceLightPen.class.getName());
	public static final String TYPE = "LightPen";

	public DeviceLightPen(DeviceInfo info, DeviceListSubSystem deviceListSys) {
		super(info, deviceListSys);
	}
	
	@Override
	protected void initSubSytems() {
		// The subsystem builds its LightSensor and settings handler around this device.
		addSubSystem(new LightSubSystem(this));
	}
	
	
}
