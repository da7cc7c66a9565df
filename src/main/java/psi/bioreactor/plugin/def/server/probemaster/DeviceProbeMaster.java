/*
 * Device class for the probe master unit. It builds on the command-based device, registers its own
 * firmware entry, and attaches a single subsystem that owns all of its probes.
 */
package psi.bioreactor.plugin.def.server.probemaster;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.server.live.DeviceListSubSystem;

public class DeviceProbeMaster extends CommandDevice {
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(DeviceProbeMaster.class.getName());
	public final static String TYPE = "PMaster";

	public DeviceProbeMaster(DeviceInfo info, DeviceListSubSystem provider) throws CommandException, MessageException {
		super(info, provider);
	}

	@Override
	protected void createFwInfos() {
		// The device firmware entry is added before the superclass adds its own entries.
		addFwInfo("Device", "1.0.1.0", null, "PM100");
		super.createFwInfos();
	}

	/**
	 * Only one subsystem is attached, so every probe of this device is reached through
	 * PmProbesSubSystem.
	 */
	protected void initSubSystems() {
		addSubSystem(new PmProbesSubSystem(this));
	}
}
