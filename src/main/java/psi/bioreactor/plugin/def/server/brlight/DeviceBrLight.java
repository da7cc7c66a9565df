/*
 * Models a BRLight device that has a single actinic-lights subsystem. It parses the device's
 * hardware config string, which takes the form "(Config (Lights (x)(y)...))" and is matched
 * without regard to case. The light names found there configure the subsystem, and the raw lights
 * group is stored as a device property under the subsystem key.
 */
package psi.bioreactor.plugin.def.server.brlight;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.server.live.DeviceListSubSystem;

/** @brief Прибор BRLight с подсистемой актиничного освещения
 */
public class DeviceBrLight extends CommandDevice {

    private static final Logger logger = Logger.getLogger(DeviceBrLight.class.getName());
    public static final String TYPE = "BRLight";

    // Lights
    private static final Pattern CONFIG_STRING_PATT = Pattern.compile("\\(Config \\(Lights ((?:\\([a-z]+\\))+)\\)\\)", Pattern.CASE_INSENSITIVE);

    public DeviceBrLight(DeviceInfo info, DeviceListSubSystem provider) throws CommandException, MessageException {
        super(info, provider);
    }

    @Override
    protected void createFwInfos() {
        addFwInfo("Device", "1.0.1.0", null, TYPE);
        super.createFwInfos();
    }

    protected void initSubSystems() {
        addSubSystem(new BrLightsSubSystem(this));
    }

    /**
     * The leading "(" is dropped and the rest is split on runs of parentheses. For example,
     * "(a)(b)" becomes "a)(b)", which splits into "a" and "b".
     */
    private String[] getLightsConfig(String group) {
        return group.substring(1).split("[\\(\\)]+");
    }

    protected boolean parseHwConfigString(String config) {
        Matcher m = CONFIG_STRING_PATT.matcher(config);
        // matches() needs the whole string to fit the pattern. If it does not, the method returns
        // false and changes nothing.
        boolean ret = m.matches();
        if (ret) {
            // This relies on initSubSystems having added the BrLightsSubSystem, since the first
            // one in the list is used.
            List<BrLightsSubSystem> list = this.getSubSystems(BrLightsSubSystem.class);
            list.get(0).configure(this.getLightsConfig(m.group(1)), true);
            setProperty(BrLightsSubSystem.KEY, m.group(1));
            if(logger.isLoggable(Level.FINE)) {
                logger.fine("Received device config: " + getKey() + ": " + config);
            }
        }
        return ret;
    }
}
