/*
 * MultiCultivator variant with optical density sensing. After the four base subsystems, it adds
 * one OdSensorsSubSystem per vessel. When the server has the turbidostat plugin feature, it also
 * adds a TurbidostatSubSystem for each vessel.
 */
package psi.bioreactor.plugin.def.client.multicultivator;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.plugin.def.client.common.od.OdSensorsSubSystem;
import psi.bioreactor.plugin.def.client.common.turbidostat.TurbidostatSubSystem;

public class DeviceMultiCultivatorOD extends DeviceMultiCultivator {

	private static final Logger logger = Logger.getLogger(DeviceMultiCultivator.class.getName());
	public static final String TYPE = "MultiCultivator-OD";

	public DeviceMultiCultivatorOD(DeviceInfo info, DeviceListSubSystem deviceListSys) {
		super(info, deviceListSys);
	}

	@Override
	protected void initSubSytems() {
		// Calling super first keeps the base subsystems ahead of the per-vessel ones.
		super.initSubSytems();

		int vesselsCount = getVesselsCount();
		// The feature is checked once, outside the loop.
		boolean hasTurbidostat = getServer().hasFeature(Feature.PLUG_TURBIDOSTAT);
		// Vessel indexes run from 0 to count minus 1. With 8 vessels and the feature present, 16
		// subsystems are added, alternating OD and turbidostat.
		for (int i = 0; i < vesselsCount; i++) {
			OdSensorsSubSystem odSys = new OdSensorsSubSystem(this, i);
			addSubSystem(odSys);

			if (hasTurbidostat) {
				addSubSystem(new TurbidostatSubSystem(this, i, true));
			}
		}
	}

}
