/*
 * Runs a command-driven photobioreactor: it declares the expected firmware of the device and its
 * thermoregulator, builds subsystems from device config and licensed server features, and then
 * parses the hardware config string to set up lights and vessel volume. parseHwConfigString takes
 * the first actinic and first measuring-light subsystem by class, so it relies on the subsystems
 * added in initSubSystems. During init, command 1080 asks for the thermoregulator firmware
 * version, and its answer is routed through handleHwAnswer into the "Thermoregulator" firmware
 * entry.
 */
package psi.bioreactor.plugin.def.server.br;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.device.FwInfo;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.br.flm.FlmSubSystem;
import psi.bioreactor.plugin.def.server.br.lights.ActinicLightsSubSystem;
import psi.bioreactor.plugin.def.server.br.lights.AdditionalLightsSubSystem;
import psi.bioreactor.plugin.def.server.br.od.OdSensorsSubSystem;
import psi.bioreactor.plugin.def.server.br.probes.ProbesSubSystem;
import psi.bioreactor.plugin.def.server.br.pumps.BrPumpsSubSystem;
import psi.bioreactor.plugin.def.server.br.pwm.PwmSubSystem;
import psi.bioreactor.plugin.def.server.br.switches.SwitchesSubSystem;
import psi.bioreactor.plugin.def.server.br.thermo.ThermoSubSystem;
import psi.bioreactor.plugin.def.server.common.chemostat.ChemostatSubSystem;
import psi.bioreactor.plugin.def.server.common.flm.FlmSubSystemCommon;
import psi.bioreactor.plugin.def.server.common.od.OdSensorsCmdIds;
import psi.bioreactor.plugin.def.server.common.turbidostat.TurbidostatSubSystem;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.plugin.def.server.live.firmware.CommandTrFwUploader;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.DeviceListSubSystem;
import psi.bioreactor.server.live.firmware.FwUploader;

public class DevicePhotobioreactor041 extends CommandDevice {

    private static final Logger logger = Logger.getLogger(DevicePhotobioreactor041.class.getName());


    /**
     * Hw configuration string: actinic lights, measuring (flash) lights and vessel volume.<br>
     * <br>
     * E.g. <tt>(Config (Lights (r)(g)(b)) (Flash (w)(w)(w)) (Volume (400)))</tt>
     */
    private static final Pattern CONFIG_STRING_PATT = Pattern.compile(
            "\\(Config \\(Lights ((?:\\([a-z]+\\))+)\\) \\(Flash ((?:\\([a-z]+\\))+)\\) \\(Volume \\(([0-9]+)\\)\\)\\)",
            Pattern.CASE_INSENSITIVE);


    /**
     * Compared with getType() in initSubSystems to pick the turbidostat's default inflow pump; any
     * other type falls back to the switches pump.
     */
    public static final String TYPE = "Photobioreactor-041";


    /**
     * Read from device config in initSubSystems (default 0), published as a property and passed to
     * the PWM subsystem.
     */
    private int pwmAccessory = 0;

    // -----------------------------------------------------------------------------------------------------------------


    public DevicePhotobioreactor041(DeviceInfo info, DeviceListSubSystem provider) throws CommandException, MessageException {
        super(info, provider);
    }


    // =================================================================================================================
    // Initialization methods

    @Override
    protected void createFwInfos() {
        // @formatter:off
        addFwInfo("Device", "3.0.4.1", "3.0.0.0", new String[]{"BR_041_W", "BR_041_R", "BR_041_B", "BR_041_WR", "BR_041_WB", "BR_041_RB"});
        // The "Thermoregulator" name must match the key used by handleHwGetTrFwVersion and
        // createFwUploader, which look this entry up by that string.
        addFwInfo("Thermoregulator", "3.0.0.8", "3.0.0.0", new String[]{"TR_20BR"});
        // @formatter:on
    }

    @Override
    public int getDefaultSpeed() {
        return 115200;
    }


    @Override
    protected void initSubSystems() {
        ConfigSession config = ConfigSession.getInstance();
        // Each config value is read and then stored as a device property, so the effective value,
        // including the default, is exposed.
        pwmAccessory = config.getDeviceIntProperty(this, "pwm-accessory", 0);
        setProperty("pwm-accessory", pwmAccessory);

        int switchesCount = config.getDeviceIntProperty(this, "switches-count", 1); // default to a single switch
        setProperty("switches-count", switchesCount);

        addSubSystem(new ActinicLightsSubSystem(this));
        // Additional lights, chemostat and turbidostat subsystems are added only when the server
        // has the matching feature.
        if (Server.hasFeature(Feature.PLUG_ADD_LIGHTS)) {
            addSubSystem(new AdditionalLightsSubSystem(this));
        }

        addSubSystem(new ThermoSubSystem(this));
        addSubSystem(new ProbesSubSystem(this));


        // The OD subsystem is shared code, so this device supplies its own command ids for
        // measuring, calibrating, reading calibration and reading LED types.
        OdSensorsCmdIds odCmdIds = new OdSensorsCmdIds();
        odCmdIds.MEASURE_OD = 1123; // getODvalues_id
        odCmdIds.CALIBRATE_OD = 1121;
        odCmdIds.GET_OD_CALIBRATION = 1122;
        odCmdIds.GET_OD_LED_TYPES = 1128;
        addSubSystem(new OdSensorsSubSystem(this, odCmdIds));

        addSubSystem(new FlmSubSystem(this));
        addSubSystem(new BrPumpsSubSystem(this));
        addSubSystem(new SwitchesSubSystem(this));
        addSubSystem(new PwmSubSystem(pwmAccessory, this));

        if (Server.hasFeature(Feature.PLUG_CHEMOSTAT)) {
            addSubSystem(new ChemostatSubSystem(this));
        }

        if (Server.hasFeature(Feature.PLUG_TURBIDOSTAT)) {
            String turbidoRegKey = AccessoryBase.buildKey("turbidostat", "od-reg");


            // The OD wavelength comes from the turbidostat's "odSensor" property; with the default
            // "680" the regulator reads the od-sensors accessory "od-680".
            String odWave = config.getDeviceAccessoryProperty(this, turbidoRegKey, "odSensor", "680");
            String odSensKey = AccessoryBase.buildKey("od-sensors", "od-" + odWave);

            String defaultInFlowKey;
            // getType() may differ from TYPE for subclasses; only this exact type drives inflow
            // from pumps/pump-0, and others use switches/pump-0.
            if (DevicePhotobioreactor041.TYPE.equals(getType())) {
                defaultInFlowKey = AccessoryBase.buildKey("pumps", "pump-0");
            }
            else {
                defaultInFlowKey = AccessoryBase.buildKey("switches", "pump-0");
            }
            String inFlowKey = config.getDeviceAccessoryProperty(this, turbidoRegKey, "inFlowReg", defaultInFlowKey);

            // Level-based regulation is enabled only for DevicePhotobioreactor25 instances.
            boolean useLevelsReg = this instanceof DevicePhotobioreactor25;

            addSubSystem(new TurbidostatSubSystem(this, odSensKey, inFlowKey, useLevelsReg));
        }
    }

    @Override
    protected void sendInitCommands() throws ModuleException {
        super.sendInitCommands();
        // Requests the thermoregulator firmware version with no parameters; the answer arrives in
        // handleHwAnswer under id 1080.
        sendInitCommand((short) 1080, new Object[0]);
    }

    @Override
    protected void initialized() {
        createImplicitGroup();
    }


    private String[] getLightsConfig(String group) {
        // Example: "(r)(g)(b)" loses its first "(" to give "r)(g)(b)", and splitting on runs of
        // parentheses yields ["r","g","b"]; String.split drops the trailing empty string.
        return group.substring(1).split("[\\(\\)]+");
    }

    @Override
    protected boolean parseHwConfigString(String config) {
        Matcher m = CONFIG_STRING_PATT.matcher(config);
        // matches() requires the whole string to fit the pattern; on a mismatch nothing is
        // configured and false is returned.
        boolean ret = m.matches();
        if (ret) {
            List<ActinicLightsSubSystem> alist = getSubSystems(ActinicLightsSubSystem.class);
            String[] aLights = getLightsConfig(m.group(1));
            alist.get(0).configure(aLights, true);
            setProperty("actinic-lights", m.group(1));

            List<FlmSubSystemCommon> flist = getSubSystems(FlmSubSystemCommon.class);
            String[] mLights = getLightsConfig(m.group(2));
            // Measuring lights are configured together with the actinic light list parsed above.
            flist.get(0).configure(mLights, aLights);
            setProperty("measuring-lights", m.group(2));

            double volume = 0;
            try {
                String vol = m.group(3);
                // A leading zero marks a fraction: "05" becomes "0.5", giving 0.5, while "400"
                // parses to 400. The pattern admits only digits, so the catch is reached only when
                // an integer overflows, such as "9999999999", which leaves the volume at 0.
                if (vol.startsWith("0")) {
                    volume = Double.parseDouble(vol.replaceFirst("0", "0."));
                }
                else {
                    volume = Integer.parseInt(vol);
                }
            } catch (NumberFormatException e) {
                // keep the default volume
            }
            // Stored even when parsing failed, in which case the value is 0.
            setProperty("_vessel-volume", volume);

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Received device config: " + this.getKey() + ": " + config);
            }
        }
        return ret;
    }

    @Override
    protected boolean handleHwAnswer(Object idObj, Command out, Command in) {
        // The base class gets first chance, and only answers it leaves unhandled are examined
        // here.
        boolean handled = super.handleHwAnswer(idObj, out, in);
        if (!handled) {
            handled = true;
            int id = ((Number)idObj).intValue();
            switch (id) {
                case 1080:
                    handleHwGetTrFwVersion(in);
                    break;
                default:
                    // Any other id goes to the thermoregulator uploader's static handler, whose
                    // result decides whether the answer counts as handled.
                    handled = CommandTrFwUploader.handleHwAnswer(idObj, out, in);
                    break;
            }
        }
        return handled;
    }

    private void handleHwGetTrFwVersion(DeviceIncomingMessage answer) {
        // Once the device is ready, version answers are ignored, so the version is recorded only
        // during initialization.
        if (isReady()) {
            return;
        }
        // On an error answer, the property is set to "N/A" and the FwInfo keeps its previous
        // current version.
        if (!answer.isError()) {
            FwInfo info = fwInfoMap.get("Thermoregulator");
            info.currentFw = answer.getStringParam(0);
            logger.info("Device " + Utilities.shortConnId(getKey()) + " version: " + info.currentFw);
            setProperty("fw-version-Thermoregulator", info.currentFw);
        }
        else {
            setProperty("fw-version-Thermoregulator", "N/A");
        }
    }

    @Override
    protected FwUploader createFwUploader(Object connId, String fwTarget, String effectiveFwId, boolean keepSettings) {
        // Thermoregulator firmware is uploaded through the command-based TR uploader; every other
        // target is delegated to the base class.
        switch (fwTarget) {
            case "Thermoregulator":
                return new CommandTrFwUploader(connId, effectiveFwId, keepSettings, this);
            default:
                return super.createFwUploader(connId, fwTarget, effectiveFwId, keepSettings);
        }
    }
}
