/*
 * Defines the "Photobioreactor-ND" device, which communicates through the command-based device
 * base class. It registers firmware entries for the device itself and for its attached
 * thermoregulator. It builds its subsystems, adding chemostat and turbidostat control only when
 * those server features are licensed. After the base init commands it sends command 1080. The
 * answer to 1080 records the thermoregulator firmware version, and the hardware config string
 * supplies the vessel volume. Answers the base class does not handle are dispatched here, and
 * firmware uploads that target the thermoregulator get a dedicated uploader.
 */
package psi.bioreactor.plugin.def.server.br;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.device.FwInfo;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.br.level.LevelSubSystem;
import psi.bioreactor.plugin.def.server.br.pumps.BrPumpsSubSystem;
import psi.bioreactor.plugin.def.server.br.switches.SwitchesSubSystem;
import psi.bioreactor.plugin.def.server.br.thermo.ThermoSubSystem;
import psi.bioreactor.plugin.def.server.common.chemostat.ChemostatSubSystem;
import psi.bioreactor.plugin.def.server.common.turbidostat.TurbidostatSubSystem;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.plugin.def.server.live.firmware.CommandTrFwUploader;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.DeviceListSubSystem;
import psi.bioreactor.server.live.firmware.FwUploader;

public class DevicePhotobioreactorND extends CommandDevice {
    private static final Logger logger = Logger.getLogger(DevicePhotobioreactorND.class.getName());
    public static final String TYPE = "Photobioreactor-ND";
    
    // Vessel volume as reported by the device config string
    private static final Pattern CONFIG_STRING_PATT
            = Pattern.compile("\\(Config \\(Volume \\(([0-9]+)\\)\\)\\)", Pattern.CASE_INSENSITIVE);

    public DevicePhotobioreactorND(DeviceInfo info, DeviceListSubSystem provider)
            throws CommandException, MessageException {
        super(info, provider);
    }

    /**
     * The two local entries are added before the base class adds its own. The "Thermoregulator"
     * entry must exist, because handleHwGetTrFwVersion looks it up by that name.
     */
    @Override
    protected void createFwInfos() {
        addFwInfo("Device", "1.0.1.0", null, new String[] { "BR_100_ND" });
        addFwInfo("Thermoregulator", "3.0.0.8", "3.0.0.0", new String[] { "TR_20SL" });
        super.createFwInfos();
    }

    protected void initSubSystems() {
        ConfigSession config = ConfigSession.getInstance();
        
        // Set before the switches subsystem is created, so it can read how many switches the
        // device has.
        setProperty("switches-count", 4);
        
        addSubSystem(new ThermoSubSystem(this));
        addSubSystem(new BrPumpsSubSystem(this));
        addSubSystem(new SwitchesSubSystem(this));
        if (Server.hasFeature(Feature.PLUG_CHEMOSTAT)) {
            addSubSystem(new ChemostatSubSystem(this));
        }
        if (Server.hasFeature(Feature.PLUG_TURBIDOSTAT)) {
            // The turbidostat settings are read from the "od-reg" accessory config. With nothing
            // stored, the OD sensor key becomes the one built from "od-sensors" and "od-680", and
            // inflow is regulated through switch "pump-0".
            String turbidoRegKey = AccessoryBase.buildKey("turbidostat", "od-reg");
            String odWave = config.getDeviceAccessoryProperty(
                    this, turbidoRegKey, "odSensor", "680");
            String odSensKey = AccessoryBase.buildKey("od-sensors", "od-" + odWave);
            String defaultInFlowKey = AccessoryBase.buildKey("switches", "pump-0");
            String inFlowKey = config.getDeviceAccessoryProperty(
                    this, turbidoRegKey, "inFlowReg", defaultInFlowKey);
            addSubSystem(new TurbidostatSubSystem(this, odSensKey, inFlowKey, true));
        }
        addSubSystem(new LevelSubSystem(this));
    }

    @Override
    protected void sendInitCommands() throws ModuleException {
        super.sendInitCommands();
        // The answer to this command is routed by handleHwAnswer to handleHwGetTrFwVersion.
        sendInitCommand((short) 1080, new Object[0] );
    }

    protected void initialized() {
        createImplicitGroup();
    }

    @Override
    protected boolean parseHwConfigString(String config) {
        // matches() requires the whole string to fit the pattern, ignoring case, so any extra text
        // makes this return false and no volume is stored.
        Matcher m = CONFIG_STRING_PATT.matcher(config);
        boolean ret = m.matches();
        if (ret) {
            double volume = 0;
            try {
                String vol = m.group(1);
                // A leading zero marks a fraction: "05" becomes "0.5" and gives 0.5, while "250"
                // gives 250. A value too large for an int throws, is swallowed, and leaves the
                // volume at 0.
                if (vol.startsWith("0"))
                    volume = Double.parseDouble(vol.replaceFirst("0", "0."));
                else
                    volume = Integer.parseInt(vol);
            }
            catch (NumberFormatException e) { }
            setProperty("_vessel-volume", volume);
            if (logger.isLoggable(Level.FINE))
                logger.fine("Received device config: " + getKey() + ": " + config);
        }
        return ret;
    }
    
    @Override
    protected boolean handleHwAnswer(Object idObj, Command out, Command in) {
        // The base class gets the first chance. Only answers it leaves unhandled reach the switch,
        // and the default branch hands them to the thermoregulator uploader, whose result becomes
        // the return value.
        boolean handled = super.handleHwAnswer(idObj, out, in);
        if (!handled) {
            handled = true;
            int id = ((Number)idObj).intValue();
            switch(id) {
                case 1080:
                    handleHwGetTrFwVersion(in);
                    break;
                case 11200:
                    // The first int parameter of message 11200 is logged as the error source, at
                    // SEVERE level.
                    int src = in.getIntParam(0);
                    Server.logEvent(logger, Level.SEVERE, "device", "Device " + Utilities.shortConnId(getKey())
                            + " I2C_ERROR " + src);
                    break;
                default:
                    handled = CommandTrFwUploader.handleHwAnswer(idObj, out, in);
                    break;
            }
        }
        return handled;
    }
    
    private void handleHwGetTrFwVersion(Command answer) {        
        // Answers that arrive after the device is ready are ignored, so the version is only taken
        // during initialization.
        if (isReady())
            return ;
        
        if (!answer.isError()) {
            FwInfo info = fwInfoMap.get("Thermoregulator");
            info.currentFw = answer.getStringParam(0);
            logger.info("Device " + Utilities.shortConnId(getKey()) + " version: " + info.currentFw);
            setProperty("fw-version-Thermoregulator", info.currentFw);
        }else {
            // An error answer still sets the property, to "N/A", so the version shown is never
            // left unset.
            setProperty("fw-version-Thermoregulator", "N/A");
        }
    }
    
    @Override
    protected FwUploader createFwUploader(Object connId, String fwTarget, String effectiveFwId, boolean keepSettings) {
        // Only the "Thermoregulator" target gets the command-based uploader. Every other target,
        // including "Device", falls through to the base class.
        switch (fwTarget) {
            case "Thermoregulator":
                return new CommandTrFwUploader(connId, effectiveFwId, keepSettings, this);
            default:
                return super.createFwUploader(connId, fwTarget, effectiveFwId, keepSettings);
        }
    }
}
