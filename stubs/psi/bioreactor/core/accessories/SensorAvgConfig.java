// Stand-in for the host's psi.bioreactor.core.accessories.SensorAvgConfig: how a regulator averages its sensor
// (mode 0 = last value, 1 = weighted average of N measures, 2 = weighted average over a time).
package psi.bioreactor.core.accessories;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.server.live.DeviceSubSystem;

public class SensorAvgConfig implements PacketSerializable {

    public int mode;
    public int measures = 1;
    public int seconds = 60;
    public double weight = 1;

    private static SensorAvgConfig create(int mode, int measures, int seconds, double weight) {
        SensorAvgConfig c = new SensorAvgConfig();
        c.mode = mode;
        c.measures = measures;
        c.seconds = seconds;
        c.weight = weight;
        return c;
    }

    public static SensorAvgConfig createLast() {
        return create(0, 1, 60, 1);
    }

    public static SensorAvgConfig createN(int measures, double weight) {
        return create(1, measures, 60, weight);
    }

    public static SensorAvgConfig createTime(int seconds, double weight) {
        return create(2, 1, seconds, weight);
    }

    @Override
    public ParBase serialize() {
        ParMap.Builder b = new ParMap.Builder();
        b.put("mode", mode);
        b.put("measures", measures);
        b.put("seconds", seconds);
        b.put("weight", weight);
        return b.getMap();
    }

    @Override
    public void deserialize(ParBase p) {
        mode = p.get("mode").getInt();
        measures = p.get("measures").getInt();
        seconds = p.get("seconds").getInt();
        weight = p.get("weight").getDouble();
    }

    public void deserializeFromSession(DeviceSubSystem sys, String key, ConfigSession cfg) {
        mode = cfg.getDeviceSubSysIntProperty(sys, key + ".mode", mode);
        measures = cfg.getDeviceSubSysIntProperty(sys, key + ".measures", measures);
        seconds = cfg.getDeviceSubSysIntProperty(sys, key + ".seconds", seconds);
        weight = cfg.getDeviceSubSysDoubleProperty(sys, key + ".weight", weight);
    }

    public void serializeToSession(DeviceSubSystem sys, String key, ConfigSession cfg) {
        cfg.setDeviceSubSysProperty(sys, key + ".mode", mode);
        cfg.setDeviceSubSysProperty(sys, key + ".measures", measures);
        cfg.setDeviceSubSysProperty(sys, key + ".seconds", seconds);
        cfg.setDeviceSubSysProperty(sys, key + ".weight", weight);
    }
}
