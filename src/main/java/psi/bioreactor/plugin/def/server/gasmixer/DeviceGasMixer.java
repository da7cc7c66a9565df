/*
 * Command-driven device of type GasMixer, built from one GasMixerSubSystem. Its firmware list
 * holds a single device entry. Because createFwInfos does not call the superclass, no base entries
 * are added to that list.
 */
package psi.bioreactor.plugin.def.server.gasmixer;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.server.live.DeviceListSubSystem;

public class DeviceGasMixer 
        extends CommandDevice
{
    private static final Logger logger = Logger.getLogger(DeviceGasMixer.class.getName());

    public static final String TYPE = "GasMixer";

    public DeviceGasMixer(DeviceInfo d, DeviceListSubSystem provider) throws CommandException, MessageException {
        super(d, provider);
    }

    @Override
    protected void createFwInfos() {
        addFwInfo("Device", "1.0.2.6", null, new String[] { "GSM150" });
    }

    @Override
    protected void initSubSystems() {
        // This is the only subsystem, so its answer handlers and accessories make up everything
        // the device handles.
        addSubSystem(new GasMixerSubSystem(this));
    }
}
