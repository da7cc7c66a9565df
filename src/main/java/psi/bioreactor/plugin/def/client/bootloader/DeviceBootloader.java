/*
 * Device class for the bootloader type, with two type strings; its subsystem hook is empty, so it
 * registers no subsystems.
 */
package psi.bioreactor.plugin.def.client.bootloader;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.client.live.CommandDevice;

/**
 * Bootloader
 */
public class DeviceBootloader extends CommandDevice {
	
	public static final String TYPE = "Bootloader";
	public static final String TYPE_V2 = "Bootloaderv2";
	
	private static final Logger logger = Logger.getLogger(DeviceBootloader.class.getName());

	public DeviceBootloader(DeviceInfo info, DeviceListSubSystem deviceListSys) {
		super(info, deviceListSys);
	}

	/**
	 * Empty override: no subsystem is added for this device.
	 */
	@Override
	protected void initSubSytems() {
		
	}

}
