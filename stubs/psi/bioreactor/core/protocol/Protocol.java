// Stand-in for the host's psi.bioreactor.core.protocol.Protocol: an experiment protocol, one cycle of
// stages per accessory (keyed by the accessory's full key).
package psi.bioreactor.core.protocol;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Protocol {

    private final Map<String, ProtocolCycle> cycles = new LinkedHashMap<>();

    public Protocol() {
    }

    public Collection<ProtocolCycle> cycles() {
        return cycles.values();
    }

    public void putCycle(ProtocolCycle c) {
        cycles.put(String.valueOf(c.getAccessory()), c);
    }

    public ProtocolCycle getCycle(String accessoryKey) {
        return cycles.get(accessoryKey);
    }
}
