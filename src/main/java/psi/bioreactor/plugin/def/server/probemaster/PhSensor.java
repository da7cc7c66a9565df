/*
 * pH probe of the probe subsystem that polls with command code 1002. On each reply it stores the
 * new value and runs a range check that gets both the prior and the new state.
 */
package psi.bioreactor.plugin.def.server.probemaster;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.common.probes.PhSensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.accessories.ValueExceededChecker;

public class PhSensor extends ServerAccessoryBase<PhSensorBase, PmProbesSubSystem> {
	private ValueExceededChecker exceededChecker; 

	public PhSensor(PmProbesSubSystem sys) {
		super(new PhSensorBase(sys.getKey()), sys);
	}
	
	@Override
	public Boolean doAction(int upTimeSec) {
		sendActionCommand((short) 1002);
		return null;
	}

	@Override
	public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
		// The checker is created lazily, on the first reply that reaches this method.
		if (exceededChecker == null) {
			exceededChecker = new ValueExceededChecker();
		}
		// Whether the accessory was in range is captured before setValue changes it, so
		// checkAccessory can compare the old state with the new one.
		boolean wasIn = exceededChecker.isAccessoryOk(this);
		
		double val = answer.getDoubleParam(0);
		setValue(val);
		
		exceededChecker.checkAccessory(-1, this, wasIn);
		return true;
	}

}
