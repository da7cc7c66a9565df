// Stand-in for the host's psi.bioreactor.core.communication.packet.ParMap: a keyed packet value,
// built with ParMap.Builder.
package psi.bioreactor.core.communication.packet;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParMap extends ParBase {

    ParMap(Map<String, ParBase> map) {
        super(map);
    }

    public static class Builder {
        private final Map<String, ParBase> map = new LinkedHashMap<>();

        public Builder() {
        }

        public void put(String key, Object value) {
            map.put(key, ParBase.of(value));
        }

        public ParMap getMap() {
            return new ParMap(new LinkedHashMap<>(map));
        }
    }
}
