/*
 * Client-side device of type "MultiCultivator". It combines actinic lights, thermo, air pump and
 * water subsystems, added in that order. The number of vessels is read from the device properties
 * under "vessels-count" and defaults to 8. DeviceMultiCultivatorOD uses that count to add
 * per-vessel subsystems after these four.
 */
package psi.bioreactor.plugin.def.client.multicultivator;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.client.common.thermo.ThermoSubSystem;
import psi.bioreactor.plugin.def.client.live.CommandDevice;
import psi.bioreactor.plugin.def.client.multicultivator.airpump.AirPumpSubSystem;
import psi.bioreactor.plugin.def.client.multicultivator.level.WaterSubSystem;
import psi.bioreactor.plugin.def.client.multicultivator.lights.ActinicLightsSubSystem;

public class DeviceMultiCultivator extends CommandDevice {

	private static final Logger logger = Logger.getLogger(DeviceMultiCultivator.class.getName());
	public static final String TYPE = "MultiCultivator";
	private static final String VESSELS_PROP = "vessels-count";
	/**
	 * Fallback vessel count used when the properties hold no "vessels-count" value.
	 */
	private static final int VESSELS_COUNT = 8;

	public DeviceMultiCultivator(DeviceInfo info, DeviceListSubSystem deviceListSys) {
		super(info, deviceListSys);
	}

	@Override
	protected void initSubSytems() {
		addSubSystem(new ActinicLightsSubSystem(this));
		addSubSystem(new ThermoSubSystem(this));
		addSubSystem(new AirPumpSubSystem(this));
		addSubSystem(new WaterSubSystem(this));
	}

	public int getVesselsCount() {
		// The property is read as a Number and narrowed with intValue. For example, a stored 6
		// gives 6, and with no stored value the result is 8.
		return getProperties().getNumber(VESSELS_PROP, VESSELS_COUNT).intValue();
	}


}
