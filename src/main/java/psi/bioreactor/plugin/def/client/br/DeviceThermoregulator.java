/*
 * Device class for thermoregulator types, holding one generic type string and three further ones;
 * it registers no subsystems of its own.
 */
package psi.bioreactor.plugin.def.client.br;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.client.live.CommandDevice;

public class DeviceThermoregulator extends CommandDevice {

	private static final Logger logger = Logger.getLogger(DeviceThermoregulator.class.getName());

	public static final String TYPE = "Thermoregulator";
	public static final String TYPE_BR = "TR-20BR";
	public static final String TYPE_25 = "TR-2025";
	public static final String TYPE_100 = "TR-20SL";

	public DeviceThermoregulator(DeviceInfo info, DeviceListSubSystem deviceListSys) {
		super(info, deviceListSys);
	}

	/**
	 * Left empty, so this device gets no subsystems from this hook.
	 */
	@Override
	protected void initSubSytems() {
	}
}
