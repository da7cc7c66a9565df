/*
 * Turns the bubbling switch on or off to match the protocol value and tracks its state from the
 * device's answers. Each doAction call derives a target from the protocol config. A command is
 * sent only when that target differs from the current value or when a reset is needed. On is
 * stored as 1.0 and off as NaN.
 */
package psi.bioreactor.plugin.def.server.gasanalyser;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.gasanalyzer.BubbleRegBase;
import psi.bioreactor.server.accessories.ISuspendableAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class BubbleReg extends ServerAccessoryBase<BubbleRegBase, GasAnalyserSubSystemCommon> implements ISuspendableAccessory
{

    public BubbleReg(GasAnalyserSubSystemCommon sys)
    {
        super(new BubbleRegBase(sys.getKey()), sys);
    }

    @Override
    public Boolean doAction(int upTimeSec)
    {
        ProtoConfig config = getProtoConfig();
        double oldVal = getBase().getValue();
        // The old value is kept when the config is neither off nor numeric.
        double newVal = oldVal;

        if (ProtoConfig.isOff(config))
        {
            newVal = Double.NaN;
        }
        else if ((config.getValue() instanceof Number))
        {
            newVal = ((Number) config.getValue()).doubleValue();
        }

        // The tolerance is 0, so any difference counts as a change. Without needReset, an
        // unchanged target would never be resent.
        boolean changed = !Value.valuesEqual(newVal, oldVal, 0) || needReset();

        if (changed)
        {
            // Example: NaN or 0.0 sends 1180 (off), and 2.5 sends 1181 (on).
            boolean enabled = Double.isNaN(newVal) ? false : newVal != 0.0;
            if (enabled)
            {
                sendActionCommand((short) 1181);
            }
            else
            {
                sendActionCommand((short) 1180);
            }
        }

        return changed;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths)
    {
        // Dispatches on the id of the request this answer belongs to.
        short cmdId = ((Number) answer.getPeer().getId()).shortValue();
        switch (cmdId)
        {
            case 1181:
                setValue(1.0);
                break;
            case 1180:
                setValue(Double.NaN);
                break;
            case 1182:
                // Command 1182 carries a boolean state, which is mapped to the same 1.0/NaN
                // encoding.
                boolean v = answer.getBoolParam(0);
                setValue(v ? 1.0 : Double.NaN);
                break;
        }

        return true;
    }

}
