/*
 * Drives a single peristaltic pump as pump index 0 of its subsystem. Flow, rotation and on/off
 * changes go out as device commands 1001, 1004 and 1005. Flow and rotation set by a client are
 * also saved in the config session. When the device answers, handleValueChanged reads the value
 * from the command that was sent and stores it. Flow, maximum-flow and changed rotation values are
 * then broadcast to all clients.
 */
package psi.bioreactor.plugin.def.server.ppump;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.IDeviceMessage;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.server.common.pumps.Pump;
import psi.bioreactor.plugin.def.server.common.pumps.PumpValve;

@SuppressWarnings("PublicField")
public class PPump extends Pump<PPumpsSubSystem> {

    /**
     * Passes -1 as the index to Pump and builds the name from the device id, so each device gets
     * one "P-Pump #id".
     */
    public PPump(String medium, PPumpsSubSystem sys) {
        super(-1, "P-Pump #" + sys.getDevice().getId(), medium, sys);
    }

    /**
     * Always 0, so every packet this pump broadcasts is tagged with index 0.
     */
    @Override
    public int getPumpIdx() {
        return 0;
    }

    /**
     * Rotation is sent only when it changes to a non-zero value. If the on state changes in the
     * same call, the intensity goes as an ignored command and the trailing 1005 state command is
     * the action one; otherwise the intensity itself is the action. For example, a change of
     * intensity alone sends one action 1001.
     */
    @Override
    protected void evaluateAction(double newIntensity, boolean newIsOn, int newRotation,
                                  boolean intensityChanged, boolean rotationChanged, boolean onChanged) {
        if (intensityChanged || rotationChanged) {
            if (rotationChanged && newRotation != 0)
                sendIgnoredCommand((short) 1004, newRotation);
            if (intensityChanged) {
                if (onChanged)
                    sendIgnoredCommand((short) 1001, newIntensity);
                else sendActionCommand((short) 1001, newIntensity);
            }
        }
        if (onChanged)
            sendActionCommand((short) 1005, newIsOn);
    }

    /**
     * Stores savedFlow before sending, then persists the value under the accessory's "flow"
     * property.
     */
    @Override
    public void setPumpFlow(double flowVal) {
        savedFlow = flowVal;
        sendActionCommand((short) 1001, flowVal);
        ConfigSession cfg = ConfigSession.getInstance();
        cfg.setDeviceAccessoryProperty(getDevice(), getKey(), "flow", flowVal);
    }

    @Override
    public void setPumpRotation(int rotationVal) {
        savedRotation = rotationVal;
        sendActionCommand((short) 1004, rotationVal);
        ConfigSession cfg = ConfigSession.getInstance();
        cfg.setDeviceAccessoryProperty(getDevice(), getKey(), "rotation", rotationVal);
    }

    /**
     * Values come from the peer, the command that was sent, not from the answer. Unlisted command
     * ids are ignored, and the method returns true in every case.
     */
    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        IDeviceMessage sent = answer.getPeer();
        short cmdId = ((Number) sent.getId()).shortValue();
        switch (cmdId) {
            case 1001: {
                double flow = sent.getDoubleParam(0);
                // NaN means no flow has been recorded yet, so the first answer is always stored
                // and broadcast.
                if (Double.isNaN(getFlow()) || flow != getFlow()) {
                    setFlow(flow);
                    sendPacketToAll("flow", getPumpIdx(), getFlow());
                }
                break;
            }
            // The maximum is stored and broadcast on every answer, even when it has not changed.
            case 1003: {
                setMax(sent.getDoubleParam(0));
                sendPacketToAll("max-flow", getPumpIdx(), getMax());
                break;
            }
            case 1004: {
                int rot = sent.getIntParam(0);
                if (rot != getRotation()) {
                    getBase().setRotation(rot);
                    sendPacketToAll("rotation", getPumpIdx(), getRotation());
                }

                break;
            }
            // The on state is stored without any broadcast to clients.
            case 1005: {
                boolean isOn = sent.getBoolParam(0);
                getBase().setOn(isOn);

                break;
            }
        }
        return true;
    }

    @Override
    protected PumpValve createValve(int idx) {
        return new PPumpValve(getBase().getValve(idx), getSubSystem());
    }
}
