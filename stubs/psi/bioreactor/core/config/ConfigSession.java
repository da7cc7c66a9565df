// Stand-in for the host's psi.bioreactor.core.config.ConfigSession: the settings. It reads an optional properties
// file named by the system property "bioreactor.config", answers the caller's default for a missing key, and keeps
// what is set in memory. Keys: global as given, "accessory.<accKey>.<prop>", "device.[<type>#<id>].<key>",
// "device.[<type>#<id>].<accKey>.<prop>", "device.[<type>#<id>].<sysKey>.<key>".
package psi.bioreactor.core.config;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.logging.Logger;

import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class ConfigSession {

    public static final String FILE_PROPERTY = "bioreactor.config";

    private static ConfigSession instance;

    private final Properties props = new Properties();

    private ConfigSession() {
        String file = System.getProperty(FILE_PROPERTY);
        if (file != null) {
            try (Reader r = new FileReader(file)) {
                props.load(r);
            } catch (IOException e) {
                Logger.getLogger(ConfigSession.class.getName()).warning("Cannot read " + file + ": " + e);
            }
        }
    }

    public static synchronized ConfigSession getInstance() {
        if (instance == null)
            instance = new ConfigSession();
        return instance;
    }

    /** Drops what was set in memory and reads the file again. */
    public static synchronized void reset() {
        instance = null;
    }

    public String getProperty(String key, String def) {
        return props.getProperty(key, def);
    }

    public void setProperty(String key, Object value) {
        props.setProperty(key, String.valueOf(value));
    }

    public boolean getBoolProperty(String key, boolean def) {
        String v = props.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    private double getDouble(String key, double def) {
        try {
            return Double.parseDouble(props.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private int getInt(String key, int def) {
        try {
            return Integer.parseInt(props.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public double getAccessoryDoubleProperty(String accKey, String prop, double def) {
        return getDouble("accessory." + accKey + "." + prop, def);
    }

    private static String dev(Device<?, ?> dev) {
        return "device.[" + dev.getType() + "#" + dev.getId() + "].";
    }

    public String getDeviceProperty(Device<?, ?> dev, String key, String def) {
        return getProperty(dev(dev) + key, def);
    }

    public void setDeviceProperty(Device<?, ?> dev, String key, Object value) {
        setProperty(dev(dev) + key, value);
    }

    public int getDeviceIntProperty(Device<?, ?> dev, String key, int def) {
        return getInt(dev(dev) + key, def);
    }

    public String getDeviceAccessoryProperty(Device<?, ?> dev, String accKey, String prop, String def) {
        return getProperty(dev(dev) + accKey + "." + prop, def);
    }

    public int getDeviceAccessoryIntProperty(Device<?, ?> dev, String accKey, String prop, int def) {
        return getInt(dev(dev) + accKey + "." + prop, def);
    }

    public double getDeviceAccessoryDoubleProperty(Device<?, ?> dev, String accKey, String prop, double def) {
        return getDouble(dev(dev) + accKey + "." + prop, def);
    }

    public boolean getDeviceAccessoryBoolProperty(Device<?, ?> dev, String accKey, String prop, boolean def) {
        return getBoolProperty(dev(dev) + accKey + "." + prop, def);
    }

    public void setDeviceAccessoryProperty(Device<?, ?> dev, String accKey, String prop, Object value) {
        setProperty(dev(dev) + accKey + "." + prop, value);
    }

    private static String sys(DeviceSubSystem sys, String key) {
        return dev(sys.getDevice()) + sys.getKey() + "." + key;
    }

    public int getDeviceSubSysIntProperty(DeviceSubSystem sys, String key, int def) {
        return getInt(sys(sys, key), def);
    }

    public double getDeviceSubSysDoubleProperty(DeviceSubSystem sys, String key, double def) {
        return getDouble(sys(sys, key), def);
    }

    public boolean getDeviceSubSysBoolProperty(DeviceSubSystem sys, String key, boolean def) {
        return getBoolProperty(sys(sys, key), def);
    }

    public void setDeviceSubSysProperty(DeviceSubSystem sys, String key, Object value) {
        setProperty(sys(sys, key), value);
    }
}
