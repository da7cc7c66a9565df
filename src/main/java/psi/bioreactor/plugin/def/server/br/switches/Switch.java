/*
 * Controls one switch output, selected by its bit index within the SwitchesSubSystem, with
 * optional reversed hardware polarity. doAction turns the protocol configuration into open or
 * closed and sends command 1073 with the index and the hardware level when the state differs or a
 * reset is pending. handleValueChanged decodes the answers to 1070, 1072 and 1073 into the
 * accessory value: 1 means logically open and NaN means closed. Flow is stored on the base so that
 * SwitchPumpMediumUsage can integrate it.
 */
package psi.bioreactor.plugin.def.server.br.switches;

import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.IDeviceMessage;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.br.switches.SwitchBase;
import psi.bioreactor.server.accessories.ISuspendableAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class Switch extends ServerAccessoryBase<SwitchBase, SwitchesSubSystem> implements ISuspendableAccessory {

    private static final Logger logger = Logger.getLogger(Switch.class.getName());

    /**
     * Kept in step with the suspend configuration by applyUConfig. The constructor sets ON only
     * when this is true.
     */
    private boolean suspendTurnsOn;

    public Switch(int idx, boolean reverted, boolean suspendTurnsOn, String label, SwitchesSubSystem sys) {
        super(new SwitchBase(idx, reverted, sys.getKey(), label), sys);
        this.suspendTurnsOn = suspendTurnsOn;
        if (suspendTurnsOn) {
            setSuspendProtoConfig(ProtoConfig.ON);
        }
    }

    public boolean isResumeBefore() {
        return suspendTurnsOn;
    }

    public boolean isOpen() {
        return getBase().isOpen();
    }

    public double getFlow() {
        return getBase().getFlow();
    }

    public void setFlow(double flow) {
        getBase().setFlow(flow);
    }

    public Boolean doAction(int upTimeSec) {
        ProtoConfig config = getProtoConfig();
        boolean oldIsOn = getBase().isOpen();
        boolean newIsOn = oldIsOn;
        // OFF closes the switch, and any number whose integer part is nonzero opens it (0.5
        // truncates to 0, so it closes). Any other configuration keeps the current state.
        if (ProtoConfig.isOff(config)) {
            newIsOn = false;
        } else if (config.getValue() instanceof Number) {
            newIsOn = ((Number) config.getValue()).intValue() != 0;
        }
        final boolean changed = newIsOn != oldIsOn || needReset();
        if (changed) {
            // Reversal inverts only the level sent to the hardware, not the logical state used for
            // the change test.
            boolean hwVal = getBase().isReverted() ? !newIsOn : newIsOn;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Switch " + getKey() + " to " + (newIsOn ? "opened" : "closed"));
            }
            sendActionCommand((short) 1073, getBase().getIdx(), hwVal, 0);
        }
        return changed;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        boolean open;
        // Dispatches on the id of the command that was answered.
        short cmdId = ((Number) answer.getPeer().getId()).shortValue();
        switch (cmdId) {
            case 1070: {
                int mask = answer.getIntParam(0);
                // Tests the switch's bit in the mask. For example, with index 2 and mask 5, 5 & 4
                // = 4, so the switch is open.
                open = (mask & (1 << getBase().getIdx())) != 0;
                setValueX(open);
                break;
            }
            case 1072: {
                IDeviceMessage cmd = answer.getPeer();
                // For 1072 the mask comes from the sent command rather than from the answer.
                int mask = cmd.getIntParam(0);
                open = (mask & (1 << getBase().getIdx())) != 0;
                setValueX(open);
                break;
            }
            case 1073: {
                IDeviceMessage cmd = answer.getPeer();
                // Parameter 1 is the hardware level that doAction sent, so setValueX undoes any
                // reversal.
                open = cmd.getBoolParam(1);
                setValueX(open);
                break;
            }

        }
        return true;
    }

    /**
     * Converts a hardware level into the logical value. When the switch is reversed, a high level
     * means closed (NaN) and a low level means open (1).
     */
    private void setValueX(boolean b) {
        if (getBase().isReverted()) {
            setValue(b ? Double.NaN : 1d);
        } else {
            setValue(b ? 1d : Double.NaN);
        }
    }

    @Override
    public AccessoryConfig buildUConfig() {
        return super.buildUConfig()
                .addUConfig("suspendTurnsOn", suspendTurnsOn, null,
                            "If true, suspending turns the switch on.");
    }

    @Override
    public void applyUConfig(AccessoryConfig accConfig) {
        super.applyUConfig(accConfig);
        Boolean bvalue = (Boolean) accConfig.getValue("suspendTurnsOn");
        // A missing key leaves both the flag and the suspend configuration unchanged.
        if (bvalue != null) {
            suspendTurnsOn = bvalue;
            setSuspendProtoConfig(suspendTurnsOn ? ProtoConfig.ON : ProtoConfig.OFF);
        }
    }
}
