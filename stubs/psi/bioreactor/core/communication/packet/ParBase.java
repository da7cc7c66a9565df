// Stand-in for the host's psi.bioreactor.core.communication.packet.ParBase: one node of the
// untyped packet value tree that client and server exchange (scalar, string, sequence or map).
package psi.bioreactor.core.communication.packet;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParBase {

    /** A Number, Boolean, String, ParBase[] (sequence), Map of ParBase (map) or null. */
    protected final Object value;

    protected ParBase(Object value) {
        this.value = value;
    }

    /** Turns any payload the plug-in sends into a packet value. */
    public static ParBase of(Object o) {
        if (o instanceof ParBase)
            return (ParBase) o;
        if (o == null || o instanceof Number || o instanceof Boolean)
            return new ParBase(o);
        if (o instanceof PacketSerializable)
            return of(((PacketSerializable) o).serialize());
        if (o instanceof Map) {
            Map<String, ParBase> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                map.put(String.valueOf(e.getKey()), of(e.getValue()));
            return new ParMap(map);
        }
        if (o instanceof Collection)
            return ParSequence.newVA(((Collection<?>) o).toArray());
        if (o.getClass().isArray()) {
            Object[] items = new Object[Array.getLength(o)];
            for (int i = 0; i < items.length; i++)
                items[i] = Array.get(o, i);
            return ParSequence.newVA(items);
        }
        if (o instanceof Enum)
            return new ParString(((Enum<?>) o).name());
        return new ParString(o.toString());
    }

    public ParBase getItem(int index) {
        return getArray()[index];
    }

    public ParBase get(String key) {
        return (value instanceof Map) ? ((Map<?, ?>) value).containsKey(key) ? (ParBase) ((Map<?, ?>) value).get(key) : null : null;
    }

    public int getInt() {
        return (int) getLong();
    }

    public long getLong() {
        if (value instanceof Boolean)
            return ((Boolean) value) ? 1 : 0;
        if (value instanceof String)
            return Long.parseLong(((String) value).trim());
        return ((Number) value).longValue();
    }

    public double getDouble() {
        if (value instanceof String)
            return Double.parseDouble(((String) value).trim());
        if (value instanceof Boolean)
            return ((Boolean) value) ? 1 : 0;
        return value == null ? Double.NaN : ((Number) value).doubleValue();
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    public boolean getBool() {
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        if (value instanceof String)
            return Boolean.parseBoolean((String) value);
        return Boolean.TRUE.equals(value);
    }

    public boolean isNull() {
        return value == null;
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    public ParBase[] getArray() {
        if (value instanceof ParBase[])
            return (ParBase[]) value;
        if (value instanceof Map)
            return ((Map<?, ?>) value).values().toArray(new ParBase[0]);
        return new ParBase[] {this};
    }

    @SuppressWarnings("unchecked")
    public Iterable<String> getKeys() {
        return (value instanceof Map) ? ((Map<String, ParBase>) value).keySet() : Collections.emptyList();
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        if (value instanceof ParBase[])
            return java.util.Arrays.toString((ParBase[]) value);
        return (value instanceof String) ? '"' + (String) value + '"' : String.valueOf(value);
    }
}
