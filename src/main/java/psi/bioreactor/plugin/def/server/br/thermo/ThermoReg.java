/*
 * Thermoregulator that routes device messages to its base by peer id and sends new values back
 * under the same ids: id 1082 carries intensity and id 1083 carries state.
 */
package psi.bioreactor.plugin.def.server.br.thermo;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.server.common.thermo.ThermoRegCommon;
import psi.bioreactor.plugin.def.server.common.thermo.ThermoSubSystemCommon;

/**
 * @brief Класс терморегулятора.
 *
 */
public class ThermoReg extends ThermoRegCommon {

    public ThermoReg(ThermoSubSystemCommon<?, ?> sys) {
        super(sys);
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        // The peer id is narrowed to short before matching. Ids other than 1082 and 1083 are
        // ignored, yet true is still returned.
        switch(((Number) answer.getPeer().getId()).shortValue()) {
            case 1082 :
                getBase().setIntensity(answer.getPeer().getDoubleParam(0));
                break;
            case 1083 :
                getBase().state = answer.getPeer().getIntParam(0);
                break;
        }
        return true;
    }

    @Override
    protected void sendSetIntensityCommand(double newIntensity, boolean isAction) {
        if(isAction) {
            sendActionCommand((short)1082, newIntensity);
        }
        else {
            sendIgnoredCommand((short)1082, newIntensity);
        }
    }

    @Override
    protected void sendSetStateCommand(int newState) {
        // State changes are always sent through sendActionCommand, with no ignored-command path as
        // intensity has.
        sendActionCommand((short)1083, newState);
    }
}
