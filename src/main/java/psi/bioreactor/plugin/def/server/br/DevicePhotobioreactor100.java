/*
 * Declares the Photobioreactor-100 device type, which adds nothing to DevicePhotobioreactor25
 * except its own TYPE string, so it reuses that class's firmware entries and its level subsystem.
 */
package psi.bioreactor.plugin.def.server.br;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.server.live.DeviceListSubSystem;

public class DevicePhotobioreactor100 extends DevicePhotobioreactor25 {


    public static final String TYPE = "Photobioreactor-100";


    public DevicePhotobioreactor100(DeviceInfo info, DeviceListSubSystem provider) throws CommandException, MessageException {
        super(info, provider);
    }
}
