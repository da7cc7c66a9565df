/*
 * Dissolved CO₂ probe of the probe subsystem. It requests a reading with command code 1001 and
 * stores the first double of the reply as its value, in mBar.
 */
package psi.bioreactor.plugin.def.server.probemaster;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.common.probes.Co2MediumSensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class Co2MediumSensor extends ServerAccessoryBase<Co2MediumSensorBase, PmProbesSubSystem> {
	public Co2MediumSensor(PmProbesSubSystem sys) {
		super(new Co2MediumSensorBase(sys.getKey(), "CO₂ dissolved", "mBar"), sys);
	}
	
	@Override
	public Boolean doAction(int upTimeSec) {
		// Code 1001 must match the answer handler in PmProbesSubSystem that routes replies back to
		// this instance.
		sendActionCommand((short) 1001);
		return null;
	}

	@Override
	public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
		setValue(answer.getDoubleParam(0));
		return true;
	}

}
