// Stand-in for the host's psi.bioreactor.core.device.FwInfo: the firmware state of one firmware target of a device
// (current, minimal required and latest available version, firmware id and its variants).
package psi.bioreactor.core.device;

import java.util.Objects;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;

public class FwInfo implements PacketSerializable {

    private final String fwTarget;
    public String minimalRequiredFw;
    private final String minimalDeviceFw;
    public String currentFw;
    private String fwId, latestFw;
    private String[] variants;

    public FwInfo(String fwTarget, String minimalRequiredFw, String minimalDeviceFw, String[] variants) {
        this.fwTarget = fwTarget;
        this.minimalRequiredFw = minimalRequiredFw;
        this.minimalDeviceFw = minimalDeviceFw;
        this.variants = variants;
    }

    public String getFwId() {
        return fwId;
    }

    public void setFwId(String fwId) {
        this.fwId = fwId;
    }

    public void setVariants(String[] variants) {
        this.variants = variants;
    }

    public String getLatestFwVersion() {
        return latestFw;
    }

    public boolean setLatestFwVersion(String version) {
        boolean changed = !Objects.equals(latestFw, version);
        latestFw = version;
        return changed;
    }

    /** Compares dotted versions ("3.0.4.1") part by part; null is the lowest. */
    public static int compare(String a, String b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? parse(x[i]) : 0, i < y.length ? parse(y[i]) : 0);
            if (c != 0)
                return c;
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean needFwUpgrade() {
        return currentFw != null && compare(currentFw, minimalRequiredFw) < 0;
    }

    public boolean availableFwUpgrade() {
        return currentFw != null && latestFw != null && compare(latestFw, currentFw) > 0;
    }

    @Override
    public ParBase serialize() {
        ParMap.Builder b = new ParMap.Builder();
        b.put("target", fwTarget);
        b.put("fw-id", fwId);
        b.put("current", currentFw);
        b.put("latest", latestFw);
        b.put("minimal", minimalRequiredFw);
        b.put("minimal-device", minimalDeviceFw);
        b.put("variants", variants);
        b.put("need-upgrade", needFwUpgrade());
        b.put("available-upgrade", availableFwUpgrade());
        return b.getMap();
    }

    @Override
    public void deserialize(ParBase par) {
        fwId = par.get("fw-id").getString();
        currentFw = par.get("current").getString();
        latestFw = par.get("latest").getString();
        minimalRequiredFw = par.get("minimal").getString();
    }
}
