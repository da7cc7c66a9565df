/*
 * Declares the "LightPen" device type as a command device with one firmware entry and one
 * LightSubSystem, which carries the light sensor. Construction is left entirely to CommandDevice,
 * and the two overrides supply the firmware info and the subsystem.
 */
package psi.bioreactor.plugin.def.server.lightpen;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.server.live.DeviceListSubSystem;

/**
 * Device class for LightPen plugin
 */
public class DeviceLightPen extends CommandDevice {

    private static final Logger logger = Logger.getLogger(DeviceLightPen.class.getName());

    public static final String TYPE = "LightPen";

    public DeviceLightPen(DeviceInfo info, DeviceListSubSystem provider) throws CommandException, MessageException {
        super(info, provider);
    }

    @Override
    protected void createFwInfos() {
        // The device's own firmware entry is added before the entries from super.createFwInfos().
        addFwInfo("Device", "1.0.0.0", null,
            "LightPen"
        );
        super.createFwInfos();
    }

    @Override
    protected void initSubSystems() {
        addSubSystem(new LightSubSystem(this));
    }

}
