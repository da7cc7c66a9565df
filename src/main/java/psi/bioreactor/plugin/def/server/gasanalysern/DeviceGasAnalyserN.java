/*
 * Defines a command-driven device of type GasAnalyser-N. It lists one firmware entry of its own
 * ahead of the entries added by the superclass. All of its answer handling and accessories come
 * from the single GasAnalyserSubSystemN that it creates, because that is the only subsystem it
 * adds.
 */
package psi.bioreactor.plugin.def.server.gasanalysern;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.server.live.DeviceListSubSystem;

public class DeviceGasAnalyserN 
        extends CommandDevice
{
    private static final Logger logger = Logger.getLogger(DeviceGasAnalyserN.class.getName());

    public static final String TYPE = "GasAnalyser-N";

    public DeviceGasAnalyserN(DeviceInfo d, DeviceListSubSystem provider) throws CommandException, MessageException {
        super(d, provider);
    }

    @Override
    protected void createFwInfos() {
        addFwInfo("Device", "1.0.1.0", null, new String[] { "GAS150_N" });

        super.createFwInfos();
    }

    @Override
    protected void initSubSystems() {
        addSubSystem(new GasAnalyserSubSystemN(this));
    }

}
