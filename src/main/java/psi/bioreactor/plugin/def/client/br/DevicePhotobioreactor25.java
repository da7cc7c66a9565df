/*
 * Extends the 041 device's subsystem set with a level subsystem when either the chemostat or the
 * turbidostat feature is present.
 */
package psi.bioreactor.plugin.def.client.br;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.plugin.def.client.br.level.LevelSubSystem;

public class DevicePhotobioreactor25 extends DevicePhotobioreactor041 {

	public static final String TYPE = "Photobioreactor-25";

	public DevicePhotobioreactor25(DeviceInfo info, DeviceListSubSystem deviceListSys) {
		super(info, deviceListSys);
	}

	@Override
	protected void initSubSytems() {
		// The parent's subsystems are registered first, so the level subsystem comes after any
		// chemostat and turbidostat ones.
		super.initSubSytems();

		boolean hasChemo = getServer().hasFeature(Feature.PLUG_CHEMOSTAT);
		boolean hasTurbido = getServer().hasFeature(Feature.PLUG_TURBIDOSTAT);
		if (hasChemo || hasTurbido) {
			addSubSystem(new LevelSubSystem(this));
		}
	}

}
