/*
 * Defines a standalone thermoregulator device, with one firmware entry, no subsystems, and a fixed
 * getMaxSpeed value of 19200. When the firmware-id query returns error answer 200, the id is
 * derived from the device type: a type of "TR-20BR" becomes "TR_20BR", which is one of the listed
 * firmware ids.
 */
package psi.bioreactor.plugin.def.server.br;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.server.live.DeviceListSubSystem;

public class DeviceThermoregulator extends CommandDevice  {
    private static final Logger logger = Logger.getLogger(DeviceThermoregulator.class.getName());
    public static final String TYPE = "Thermoregulator";
    public static final String TYPE_BR = "TR-20BR", TYPE_25 = "TR-2025", TYPE_100 = "TR-20SL";
    
    public DeviceThermoregulator(DeviceInfo info, DeviceListSubSystem provider)
            throws CommandException, MessageException {
        super(info, provider);
    }

    @Override
    protected void createFwInfos() {
        addFwInfo("Device", "3.0.0.8", "3.0.0.0", new String[] { "TR_20BR", "TR_2025" });
    }

    protected void initSubSystems() { }
    
    @Override
    protected void handleHwGetFwId(Command answer) {
        // As with the version answers, this ignores anything that arrives once the device is
        // ready.
        if (isReady())
            return ;
        
        if (!answer.isError())
            setFwId("Device", answer.getStringParam(0));
        else if (answer.getId().shortValue() == 200)
            setFwId("Device", getType().replace('-', '_'));
    }
    
    @Override
    protected void sendSetName(String name) {
        // A rename updates the in-memory info, sends the "name" packet, and persists the name in
        // the device config, so all three stay in step.
        getInfo().name = name;
        sendPacketToAll("name", new Object[] { name } );
        ConfigSession cfg = ConfigSession.getInstance();
        cfg.setDeviceProperty(this, "name", name);
    }
    
    @Override
    public int getMaxSpeed() {
        return 19200;
    }
}
