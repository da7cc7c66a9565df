package psi.bioreactor.plugin.def.server.gasanalyser;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.IDeviceMessage;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.gasanalyzer.IntakePwmBase;
import psi.bioreactor.server.accessories.ISuspendableAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class IntakePwm extends ServerAccessoryBase<IntakePwmBase, GasAnalyserSubSystemCommon>
        implements ISuspendableAccessory {

	private static final int DEFAULT_INTENSITY = 28;

    public IntakePwm(GasAnalyserSubSystemCommon sys) {
        super(new IntakePwmBase(sys.getKey()), sys);
        setRunningProtoConfig(new ProtoConfig(DEFAULT_INTENSITY));
    }

    /**
     * Maps the protocol config to a target: off gives NaN, on gives DEFAULT_INTENSITY, a numeric
     * config gives that number, and anything else keeps the current value. Command 1141 is sent
     * only when the target differs from the current value or needReset() asks for it, and the
     * return value tells whether it was sent.
     */
    public Boolean doAction(int upTimeSec) {
    	double oldVal = getBase().getValue();
    	double newVal = oldVal;
    	ProtoConfig config = getProtoConfig();
		if (ProtoConfig.isOff(config)) {
			newVal = Double.NaN;
		} else if (ProtoConfig.isOn(config)) {
			newVal = DEFAULT_INTENSITY;
		} else if (config.getValue() instanceof Number) {
			newVal = ((Number)config.getValue()).doubleValue();
		}
		boolean changed = !Value.valuesEqual(newVal, oldVal, 0) || needReset();

		if (changed) {
			// Off (NaN) is sent as 0, and a fractional target is truncated, so 12.7 becomes 12.
			int flow = (int) (Double.isNaN(newVal)? 0 : newVal);
			sendActionCommand((short) 1141, flow);
		}

        return changed;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        short cmdId = ((Number)answer.getPeer().getId()).shortValue();
         switch (cmdId) {
            case 1140:
            	// The intensity read from the device becomes both the value and the running
            	// config, so the next doAction compares against it.
            	int pwm = answer.getIntParam(0);
            	setValue(pwm);
            	setRunningProtoConfig(new ProtoConfig(pwm));
            	break;
            case 1141:
            	IDeviceMessage cmd = answer.getPeer();
            	// For a 1141 reply, the value is taken from the first parameter of the command
            	// that was sent, not from the answer.
            	setValue(cmd.getIntParam(0));
            	break;
         }
        return true;
    }
}
