/*
 * Drives one PWM output (an intensity plus an on/off flag) from the protocol configuration, and
 * mirrors the device's replies back into the shared base object. initialize seeds the base from
 * the values the subsystem reads with its 1060 query. doAction works out a target on-state and
 * intensity and sends command 1061 only when a relevant part differs or a reset is pending.
 * handleValueChanged then takes both values from the command that was answered.
 */
package psi.bioreactor.plugin.def.server.br.pwm;

import java.util.logging.Logger;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.IDeviceMessage;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.br.pwm.PwmRegBase;
import psi.bioreactor.server.accessories.ISuspendableAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class PwmReg extends ServerAccessoryBase<PwmRegBase, PwmSubSystem> implements ISuspendableAccessory {

    private static final Logger logger = Logger.getLogger(PwmReg.class.getName());

    public PwmReg(String key, String label, PwmSubSystem sys) {
        super(new PwmRegBase(key, sys.getKey(), label), sys);
    }

    public void initialize(int value, int min, int max, boolean isOn) {
        getBase().setIntensity(value);
        getBase().setOn(isOn);
        getBase().setMin(min);
        getBase().setMax(max);
    }

    public Boolean doAction(int upTimeSec) {
        final double oldItensity = getBase().getIntensity();
        double newIntensity = oldItensity;
        boolean oldIsOn = getBase().isOn();
        boolean newIsOn = oldIsOn;
        boolean intensityChanged = false;
        ProtoConfig config = getProtoConfig();
        if (ProtoConfig.isOff(config)) {
            newIsOn = false;
        } else if (ProtoConfig.isOn(config)) {
            newIsOn = true;
        } else if (config.getValue() instanceof Number) {
            newIntensity = ((Number) config.getValue()).doubleValue();
            if (Double.isNaN(newIntensity)) {
                newIsOn = false;
            } else {
                // A number below the minimum switches the output off instead of clamping it. For
                // example, with min 20 and value 10 the output turns off, and 10 is still sent as
                // the intensity.
                newIsOn = newIntensity >= getMin();
                intensityChanged = !Value.valuesEqual(newIntensity, oldItensity, 0);
            }
        }
        intensityChanged |= needReset();
        boolean onChanged = oldIsOn != newIsOn || needReset();
        // A change of intensity on its own is sent only while the output was already on. Otherwise
        // only a change of the on-state, or a reset, triggers a send.
        final boolean changed = onChanged || (oldIsOn && intensityChanged);
        if (changed) {
            // don't set value here, it is reflected in the accessory response
            // float is not supported yet
            int pwmIntensity = (int) (Double.isNaN(newIntensity) ? getMin() : newIntensity);
            sendActionCommand((short) 1061, pwmIntensity, newIsOn);
        }
        return changed;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        IDeviceMessage cmd = answer.getPeer();
        // Reads the command that was sent, not the reply. Parameter 0 is the intensity and
        // parameter 1 is the on-flag, matching the order used in sendActionCommand.
        getBase().setOn(cmd.getBoolParam(1));
        getBase().setIntensity(cmd.getIntParam(0));
        return true;
    }

}
