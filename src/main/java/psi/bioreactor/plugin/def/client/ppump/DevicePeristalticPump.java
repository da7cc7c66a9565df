/*
 * Command device of type "PeristalticPump" whose only subsystem is a PPumpsSubSystem, added in
 * initSubSytems. The pumps subsystem builds the single PPump for this device.
 */
package psi.bioreactor.plugin.def.client.ppump;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.client.live.CommandDevice;

public class DevicePeristalticPump extends CommandDevice
{
	private static final Logger logger = Logger.getLogger(DevicePeristalticPump.class.getName());
	
	public static final String TYPE = "PeristalticPump";

	public DevicePeristalticPump(DeviceInfo info,
			DeviceListSubSystem deviceListSys)
	{
		super(info, deviceListSys);
	}

	@Override
	protected void initSubSytems() {
		addSubSystem(new PPumpsSubSystem(this));
	}
}
