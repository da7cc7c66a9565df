// Stand-in for the host's psi.bioreactor.server.firmware.FwDevices: the latest firmware of each firmware id.
package psi.bioreactor.server.firmware;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FwDevices {

    private final Map<String, FwDevice> byId = new ConcurrentHashMap<>();

    public void put(String fwId, String version) {
        byId.put(fwId, new FwDevice(version));
    }

    public FwDevice getById(String fwId) {
        return fwId == null ? null : byId.get(fwId);
    }
}
