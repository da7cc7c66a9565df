/*
 * Second dissolved O₂ probe of the probe subsystem, keyed "o2-medium-ow". It polls with command
 * code 1004 and stores the reply's first double as its value, in mBar.
 */
package psi.bioreactor.plugin.def.server.probemaster;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.common.probes.O2MediumSensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class O2OwSensor extends ServerAccessoryBase<O2MediumSensorBase, PmProbesSubSystem> {
	public O2OwSensor(PmProbesSubSystem sys) {
		// appendName adds the " ow" suffix to the shared base name, so this probe's display name
		// differs from the plain one.
		super(new O2MediumSensorBase("o2-medium-ow", sys.getKey(), AccessoryBase.appendName("O₂ dissolved", " ow"), "mBar"), sys);
	}
	
	@Override
	public Boolean doAction(int upTimeSec) {
		sendActionCommand((short) 1004);
		return null;
	}

	@Override
	public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
		setValue(answer.getDoubleParam(0));
		return true;
	}

}
