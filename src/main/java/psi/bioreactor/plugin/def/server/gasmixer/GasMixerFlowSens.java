/*
 * Flow sensor accessory for the gas mixer. doAction requests a reading with command 0x0410, and
 * handleValueChanged stores the first value of the reply multiplied by 1000.
 */
package psi.bioreactor.plugin.def.server.gasmixer;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerFlowSensBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class GasMixerFlowSens
        extends ServerAccessoryBase<GasMixerFlowSensBase, GasMixerSubSystem>
{
    protected GasMixerFlowSens(GasMixerSubSystem sys) {
        super(new GasMixerFlowSensBase(sys.getKey()), sys);
    }

    public Boolean doAction(int upTimeSec) {
        sendActionCommand((short) 0x0410, new Object[0]);
        return null;
    }

    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths)
    {
        // The id of the answer's peer must be a Number, or the cast fails; it is narrowed to short
        // to match the case constant.
        short cmdId = ((Number)answer.getPeer().getId()).shortValue();
        switch(cmdId)
        {
            case (short) 0x0410:
                // For example, a reply of 0.25 is stored as 250.
                setValue(answer.getDoubleParam(0)*1000);
                break;

            // Other ids change no value but are still reported as handled.
            default:
                break;
        }
        return true;
    }
}
