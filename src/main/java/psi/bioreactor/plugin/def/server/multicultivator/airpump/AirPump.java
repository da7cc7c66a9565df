/*
 * Drives one on/off air pump. doAction turns the running protocol config into an open/closed
 * target and sends command 1121 with 1 or 0 when that target differs from the base's open state or
 * needReset() is true. handleValueChanged maps answers to 1120 and 1121 into a value of 1.0 for on
 * and NaN for off.
 */
package psi.bioreactor.plugin.def.server.multicultivator.airpump;

import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.multicultivator.AirPumpBase;
import psi.bioreactor.server.accessories.ISuspendableAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class AirPump extends ServerAccessoryBase<AirPumpBase, AirPumpSubSystem> implements ISuspendableAccessory {
    private static final Logger logger = Logger.getLogger(AirPump.class.getName());

    public AirPump(AirPumpSubSystem sys) {
        super(new AirPumpBase(sys.getKey(), Color.BLACK), sys);
    }

    public Boolean doAction(int upTimeSec) {
        final ProtoConfig config = getProtoConfig();

        final boolean oldIsOn = getBase().isOpen();
        boolean newIsOn = oldIsOn;
        // Off forces closed. A Number config opens on any nonzero int, so 2 opens but 0.4 closes
        // because intValue() truncates it to 0. Any other config keeps the old state, and then
        // only needReset() can trigger a send.
        if (ProtoConfig.isOff(config)) {
            newIsOn = false;
        } else if (config.getValue() instanceof Number) {
            newIsOn = ((Number) config.getValue()).intValue() != 0;
        }
        final boolean changed = newIsOn != oldIsOn || needReset();
        if (changed) {
            if (logger.isLoggable(Level.FINE))
                logger.fine("AirPump " + getKey() + " to " + (newIsOn ? "opened" : "closed"));
            sendActionCommand((short) 1121, new Object[]{(newIsOn ? 1 : 0)});
        }
        return changed;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        final short cmdId = ((Number) answer.getPeer().getId()).shortValue();
        switch (cmdId) {
            case 1120:
                boolean b = answer.getBoolParam(0);
                setValue(b ? 1.0 : Double.NaN);
                break;
            case 1121:
                // The 1121 flag is read from the peer, the command that was sent, rather than from
                // the answer itself.
                b = answer.getPeer().getBoolParam(0);
                setValue(b ? 1.0 : Double.NaN);
                break;
        }
        return true;
    }
}
