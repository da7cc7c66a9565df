/*
 * Models the peristaltic pump as a command-driven device with one firmware entry, a pumps
 * subsystem and a fixed top speed of 19200. When the hardware answers a firmware ID query, the
 * answer is checked against the expected ID. A mismatch, or an error answer with id 200, falls
 * back to recording the expected ID for "Device".
 */
package psi.bioreactor.plugin.def.server.ppump;

import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.DeviceListSubSystem;

@SuppressWarnings("PublicField")
public class DevicePeristalticPump extends CommandDevice {

    private static final Logger logger = Logger.getLogger(DevicePeristalticPump.class.getName());
    public static final String TYPE = "PeristalticPump";

    private static final String FW_ID = "PP500";

    public DevicePeristalticPump(DeviceInfo info, DeviceListSubSystem devSys)
            throws CommandException, MessageException {
        super(info, devSys);
    }

    @Override
    protected void createFwInfos() {
        addFwInfo("Device", "2.0.2.1", "2.0.1.8", FW_ID);
    }

    @SuppressWarnings("unchecked")
    protected void initSubSystems() {
        addSubSystem(new PPumpsSubSystem(this));
    }

    @Override
    public int getMaxSpeed() {
        return 19200;
    }

    @Override
    protected void handleHwGetFwId(Command answer) {
        if (!answer.isError()) {
            String fwId = answer.getStringParam(0);
            // Only a reply equal to the expected ID reaches the base handler; any other ID is
            // logged as severe and replaced by the expected one.
            if (!FW_ID.equals(fwId)) {
                Server.logEvent(logger, Level.SEVERE, "device",
                        "Unexpected FW ID " + fwId  + " on " + TYPE + " #" + getId());
                setFwId("Device", FW_ID);
            } else super.handleHwGetFwId(answer);
        } else if (answer.getId().shortValue() == 200) {
            // firmware ID query not supported by the device
            logNotSupportedAnswer(answer);
            // Error answers with any other id set no firmware ID in this method.
            setFwId("Device", FW_ID);
        }
    }
}
