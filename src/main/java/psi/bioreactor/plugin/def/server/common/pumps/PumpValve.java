/*
 * Drives a pump valve from the experiment protocol. doAction derives the wanted open state from
 * the protocol config and calls the subclass's sendSetValve only when that state differs from the
 * current one or a reset is needed. Device replies set the reported value to 1 when open and NaN
 * when closed.
 */
package psi.bioreactor.plugin.def.server.common.pumps;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.common.pumps.PumpValveBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.DeviceSubSystem;

public abstract class PumpValve extends ServerAccessoryBase<PumpValveBase, DeviceSubSystem> {

    public PumpValve(PumpValveBase valve, DeviceSubSystem sys) {
        super(valve, sys);
    }

    public boolean isOpen() {
        return getBase().isOpen();
    }

    protected abstract void sendSetValve(boolean openVal);

    @Override
    public Boolean doAction(int upTimeSec) {
        boolean oldIsOn = isOpen();
        boolean newIsOn = oldIsOn;
        ProtoConfig config = getProtoConfig();

        // An "off" config always closes the valve, whatever its value.
        if (ProtoConfig.isOff(config)) {
            newIsOn = false;
        } else if (config.getValue() instanceof Number) {
            // For example, a value of 2 opens the valve and 0 closes it; a non-numeric value keeps
            // the current state.
            newIsOn = (((Number) config.getValue()).intValue() != 0);
        }

        // needReset() forces a resend even when the wanted state already matches.
        boolean changed = (oldIsOn != newIsOn) || needReset();

        if (changed) {
            sendSetValve(newIsOn);
        }

        return changed;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        // The open flag is taken from boolean parameter 2 of the peer message.
        boolean on = answer.getPeer().getBoolParam(2);
        setValue(on ? 1 : Double.NaN);
        return true;
    }
}
