/*
 * Defines the "GasMixer-P" device type as a command device with one firmware entry and a single
 * gas mixer subsystem. The constructor only passes the device info and list provider to
 * CommandDevice, and the two overridden hooks fill in the firmware list and the subsystems.
 */
package psi.bioreactor.plugin.def.server.gasmixerp;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.gasmixer.GasMixerSubSystem;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.server.live.DeviceListSubSystem;

/**
 * Gas mixer device class
 */
public class DeviceGasMixerP extends CommandDevice {

    private static final Logger logger = Logger.getLogger(DeviceGasMixerP.class.getName());

    public static final String TYPE = "GasMixer-P";

    public DeviceGasMixerP(DeviceInfo info, DeviceListSubSystem provider) throws CommandException, MessageException {
        super(info, provider);
    }

    @Override
    protected void createFwInfos() {
        // Adds this device's own firmware entry first, then lets CommandDevice add its entries, so
        // both end up listed.
        addFwInfo("Device", "1.0.2.6", null,
            "GSM150_P"
        );
        super.createFwInfos();
    }

    @Override
    protected void initSubSystems() {
        addSubSystem(new GasMixerSubSystem(this));
    }

}
