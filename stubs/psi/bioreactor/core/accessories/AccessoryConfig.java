// Stand-in for the host's psi.bioreactor.core.accessories.AccessoryConfig: the user-editable settings of one
// accessory, each with its value (Integer, Double, Boolean or String) and, for numbers, its range.
package psi.bioreactor.core.accessories;

import java.util.LinkedHashMap;
import java.util.Map;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;

public class AccessoryConfig implements PacketSerializable {

    private final Map<String, Object[]> items = new LinkedHashMap<>();

    private AccessoryConfig add(String key, Object value, Object min, Object max, String label, String description) {
        items.put(key, new Object[] {value, min, max, label, description});
        return this;
    }

    public AccessoryConfig addUConfig(String key, int value, int min, int max) {
        return add(key, value, min, max, null, null);
    }

    public AccessoryConfig addUConfig(String key, int value, int min, int max, String label, String description) {
        return add(key, value, min, max, label, description);
    }

    public AccessoryConfig addUConfig(String key, double value, double min, double max) {
        return add(key, value, min, max, null, null);
    }

    public AccessoryConfig addUConfig(String key, double value, double min, double max, String label, String description) {
        return add(key, value, min, max, label, description);
    }

    public AccessoryConfig addUConfig(String key, boolean value, String label, String description) {
        return add(key, value, null, null, label, description);
    }

    public AccessoryConfig addUConfig(String key, String value) {
        return add(key, value, null, null, null, null);
    }

    public Object getValue(String key) {
        Object[] item = items.get(key);
        return item == null ? null : item[0];
    }

    @Override
    public ParBase serialize() {
        return ParBase.of(items);
    }

    /** Takes the values of a packet map, each converted to the type of the value it replaces. */
    @Override
    public void deserialize(ParBase par) {
        for (String key : par.getKeys()) {
            Object[] item = items.get(key);
            ParBase p = par.get(key);
            if (item == null || p == null || p.isNull())
                continue;
            if (p.getValue() instanceof ParBase[])
                p = p.getItem(0);
            Object v = item[0];
            item[0] = v instanceof Integer ? (Object) p.getInt() : v instanceof Double ? (Object) p.getDouble()
                    : v instanceof Boolean ? (Object) p.getBool() : p.getString();
        }
    }
}
