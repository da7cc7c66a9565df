/*
 * Client-side device of type "GasMixer-P". It is a CommandDevice whose only subsystem is a
 * GasMixerSubSystem, taken from the gasmixer package rather than defined here.
 */
package psi.bioreactor.plugin.def.client.gasmixerp;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.client.gasmixer.GasMixerSubSystem;
import psi.bioreactor.plugin.def.client.live.CommandDevice;

public class DeviceGasMixerP extends CommandDevice {

	private static final Logger logger = Logger.getLogger(DeviceGasMixerP.class.getName());
	public static final String TYPE = "GasMixer-P";

	public DeviceGasMixerP(DeviceInfo info, DeviceListSubSystem deviceListSys) {
		super(info, deviceListSys);
	}

	@Override
	protected void initSubSytems() {
		// This device is passed in as the subsystem's owner.
		addSubSystem(new GasMixerSubSystem(this));
	}

}
