/*
 * Defines a FluorPen device with a fluorescence subsystem and an OD sensor subsystem. Its name is
 * stored in and restored from the config session in the same way as the AOM device. Unlike the AOM
 * device, it also sends an init command with id 4 and sets the "Device" firmware id during
 * initialization. It supplies its own OD command ids for measuring and calibrating.
 */
package psi.bioreactor.plugin.def.server.fluorpen;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.br.od.OdSensorsSubSystem;
import psi.bioreactor.plugin.def.server.common.od.OdSensorsCmdIds;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.server.live.DeviceListSubSystem;

public class DeviceFluorPen extends CommandDevice
{

    private static final Logger logger = Logger.getLogger(DeviceFluorPen.class.getName());

    static public final String TYPE = "FluorPen";
    static public final String FW_ID = "FPCORP25";

    public DeviceFluorPen(DeviceInfo info, DeviceListSubSystem provider) throws CommandException, MessageException
    {
        super(info, provider);
        ConfigSession cfg = psi.bioreactor.core.config.ConfigSession.getInstance();
        getInfo().name = cfg.getDeviceProperty(this, "name", "FluorPen [Unnamed]");
    }

    @Override
    protected void createFwInfos()
    {
        // Adds this device's firmware entry first and then lets the base class add its own
        // entries.
        addFwInfo("Device", "2.2.1.1", null, new String[]{"FPCORP25"});
        super.createFwInfos();
    }

    @Override
    protected void sendInitCommands() throws ModuleException
    {
        // Command 4 is sent with no parameters. The "Device" firmware id is then set to the same
        // literal that createFwInfos registered.
        sendInitCommand((short) 4, new Object[0]);
        setFwId("Device", "FPCORP25");
    }

    @Override
    public void startup() throws ModuleException
    {
        super.startup();
        startSubSystems();
    }

    @Override
    protected void initSubSystems()
    {
        // Fluorescence is configured exactly as in DeviceAOM, with Red and Blue for both
        // arguments.
        FlmSubSystem sys = new FlmSubSystem(this);
        String[] lights = new String[]{"Red", "Blue"};
        sys.configure(lights, lights);
        addSubSystem(sys);

        // Only MEASURE_OD (1041) and CALIBRATE_OD (1040) are set here. The other fields of
        // OdSensorsCmdIds keep whatever the class gives them.
        OdSensorsCmdIds odCmdIds = new OdSensorsCmdIds();
        odCmdIds.MEASURE_OD = 1041;
        odCmdIds.CALIBRATE_OD = 1040;

        addSubSystem(new OdSensorsSubSystem(this, odCmdIds));
    }

    @Override
    protected void sendSetName(String name)
    {
        getInfo().name = name;
        // Renaming updates the local info, notifies all clients, and stores the name under the key
        // the constructor reads.
        sendPacketToAll("name", name);
        // Store name
        ConfigSession cfg = psi.bioreactor.core.config.ConfigSession.getInstance();
        cfg.setDeviceProperty(this, "name", name);
    }

}
