/*
 * Command device of type "PMaster" whose single subsystem is a PmProbesSubSystem holding all of
 * its probe accessories.
 */
package psi.bioreactor.plugin.def.client.probemaster;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.client.live.CommandDevice;

public class DeviceProbeMaster extends CommandDevice
{
	private static final Logger logger = Logger.getLogger(DeviceProbeMaster.class.getName());
	
	public static final String TYPE = "PMaster";

	public DeviceProbeMaster(DeviceInfo info,
			DeviceListSubSystem deviceListSys)
	{
		super(info, deviceListSys);
	}
	
	/**
	 * Adds the probes subsystem, which requests its settings from the device when it starts up.
	 */
	protected void initSubSytems() {
		addSubSystem(new PmProbesSubSystem(this));
	}
}
