/*
 * Drives a two-channel thermoregulator through numbered commands: 1001 turns it on or off and 1002
 * sets intensity, and the answers to both are written back into the shared base state.
 */
package psi.bioreactor.plugin.def.server.multicultivator.thermo;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.server.common.thermo.ThermoRegCommon;

public class ThermoReg extends ThermoRegCommon {

    public ThermoReg(ThermoSubSystem sys) {
        super(sys);
    }

    @Override
    protected void sendSetIntensityCommand(double newIntensity, boolean isAction) {
        // Both channels, indexed 0 and 1, get the same intensity; isAction chooses whether the
        // commands go out as actions or as ignored commands.
        if (isAction) {
            sendActionCommand((short) 1002, 0, newIntensity);
            sendActionCommand((short) 1002, 1, newIntensity);
        } else {
            sendIgnoredCommand((short) 1002, 0, newIntensity);
            sendIgnoredCommand((short) 1002, 1, newIntensity);

        }
    }

    @Override
    protected void sendSetStateCommand(int newState) {
        sendActionCommand((short) 1001, newState == 1);
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        // The command id comes from the peer, the command this answer replies to, so its
        // parameters are the ones that were sent.
        short cmdId = ((Number) answer.getPeer().getId()).shortValue();
        switch (cmdId) {
            case 1001:
                getBase().state = answer.getPeer().getIntParam(0);
                break;
            case 1002:
                // Param 1 is the intensity because the 1002 commands carry the channel index as
                // param 0.
                getBase().setIntensity(answer.getPeer().getDoubleParam(1));
                break;
        }
        return true;
    }

}
