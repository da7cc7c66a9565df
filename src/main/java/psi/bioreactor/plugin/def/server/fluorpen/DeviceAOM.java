/*
 * Defines an AOM device that runs two subsystems: fluorescence with Red and Blue lights, and the
 * main valve. Its name is loaded from the config session when the device is built. When a client
 * renames it, the new name is broadcast and saved back to the config session. Startup runs the
 * base device startup and only then starts the subsystems.
 */
package psi.bioreactor.plugin.def.server.fluorpen;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.server.live.DeviceListSubSystem;

/**
 * AOM device with fluorescence and main valve subsystems.
 */
public class DeviceAOM extends CommandDevice
{

    private static final Logger logger = Logger.getLogger(DeviceAOM.class.getName());

    static public final String TYPE = "AOM";

    public DeviceAOM(DeviceInfo info, DeviceListSubSystem provider) throws CommandException, MessageException
    {
        super(info, provider);
        ConfigSession cfg = psi.bioreactor.core.config.ConfigSession.getInstance();
        // The stored "name" property is read with "AOM [Unnamed]" passed as the default. This is
        // the same key that sendSetName writes.
        getInfo().name = cfg.getDeviceProperty(this, "name", "AOM [Unnamed]");
    }

    @Override
    protected void createFwInfos()
    {
        // Registers only its own firmware entry and does not call super.createFwInfos.
        addFwInfo("Device", "1.0.0.0", null, new String[]{"FPCORP25"});
    }

    /**
     * Sends no device-level initialization commands. MainValveSubSystem sends its own init command
     * 1070 from its startup.
     */
    @Override
    protected void sendInitCommands() throws ModuleException
    {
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
        // The same two-element array is passed as both configure arguments, so each list is
        // exactly Red and Blue.
        FlmSubSystem sys = new FlmSubSystem(this);
        String[] lights = new String[]{"Red", "Blue"};
        sys.configure(lights, lights);
        addSubSystem(sys);
        addSubSystem(new MainValveSubSystem(this));
    }

    @Override
    protected void initialized()
    {
        createImplicitGroup();
    }

    @Override
    protected void sendSetName(String name)
    {
        getInfo().name = name;
        // Updates the in-memory name, broadcasts it to every client, and then persists it, so the
        // next construction reads the new value.
        sendPacketToAll("name", name);
        // Store name
        ConfigSession cfg = psi.bioreactor.core.config.ConfigSession.getInstance();
        cfg.setDeviceProperty(this, "name", name);
    }
}
