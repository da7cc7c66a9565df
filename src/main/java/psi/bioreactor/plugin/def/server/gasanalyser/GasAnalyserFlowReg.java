/*
 * Regulates the gas flow to the analyser from the protocol value and checks it against the
 * subsystem's flow sensor on every call. The setpoint is sent to the device divided by 1000, and
 * values read back are multiplied by 1000. A device value of 0.0 is stored as NaN, meaning off.
 */
package psi.bioreactor.plugin.def.server.gasanalyser;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.IDeviceMessage;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.gasanalyzer.GasAnalyserFlowRegBase;
import psi.bioreactor.server.accessories.ISuspendableAccessory;
import psi.bioreactor.server.accessories.RegSensDiffChecker;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class GasAnalyserFlowReg extends ServerAccessoryBase<GasAnalyserFlowRegBase, GasAnalyserSubSystemCommon> implements ISuspendableAccessory
{

    private RegSensDiffChecker diff = new RegSensDiffChecker(this, 60, 200.0);

    public GasAnalyserFlowReg(GasAnalyserSubSystemCommon sys)
    {
        super(new GasAnalyserFlowRegBase(sys.getKey()), sys);
    }

    @Override
    public Boolean doAction(int upTimeSec)
    {
        // The target is NaN when the protocol is off, the config's number when it is numeric, and
        // otherwise the old value.
        ProtoConfig config = getProtoConfig();
        double oldVal = getBase().getValue();
        double newVal = oldVal;

        if (ProtoConfig.isOff(config))
        {
            newVal = Double.NaN;
        }
        else if ((config.getValue() instanceof Number))
        {
            newVal = ((Number) config.getValue()).doubleValue();
        }

        // A command is resent only on a change beyond the given tolerance or when a reset is
        // requested.
        boolean changed = !Value.valuesEqual(newVal, oldVal, 2) || needReset();

        if (changed)
        {
            // Off (NaN) is sent as 0.0. Example: a setpoint of 500 is sent as 0.5.
            double flowL = Double.isNaN(newVal) ? 0.0 : newVal / 1000.0;
            sendActionCommand((short) 1002, flowL);
        }

        // Диагностика
        GasAnalyserFlowSens sens = getSubSystem().getFlowSensor();
        // The diagnostic runs on every call, even when no command was sent.
        boolean wasOk = diff.isAccessoryOk(this);
        diff.checkAccessory(upTimeSec, sens, wasOk);

        return changed;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths)
    {
        short cmdId = ((Number) answer.getPeer().getId()).shortValue();
        switch (cmdId)
        {
            // 1001 is a reading: 0.0 becomes NaN, and 0.5 becomes 500.
            case 1001:
                double v = answer.getDoubleParam(0);
                if (v == 0.0)
                {
                    setValue(Double.NaN);
                }
                else
                {
                    setValue(answer.getDoubleParam(0) * 1000.0);
                }
                break;
            case 1002:
                // For a 1002 acknowledgement, the value comes from the request that was sent. The
                // 0.0 sent for off therefore maps back to NaN.
                IDeviceMessage cmd = answer.getPeer();
                v = cmd.getDoubleParam(0);
                if (v == 0.0)
                {
                    setValue(Double.NaN);
                }
                else
                {
                    setValue(v * 1000.0);
                }
                break;
        }
        return true;
    }

}
