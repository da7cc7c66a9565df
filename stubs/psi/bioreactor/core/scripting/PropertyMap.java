// Stand-in for the host's psi.bioreactor.core.scripting.PropertyMap: a context bag of named values (message,
// calibration and device properties). A null value removes the key.
package psi.bioreactor.core.scripting;

import java.util.concurrent.ConcurrentHashMap;

public class PropertyMap extends ConcurrentHashMap<String, Object> {

    @Override
    public Object put(String key, Object value) {
        return value == null ? remove(key) : super.put(key, value);
    }

    public Number getNumber(String key, Number def) {
        Object v = get(key);
        return v instanceof Number ? (Number) v : def;
    }

    public int getInt(String key, int def) {
        return getNumber(key, def).intValue();
    }

    public boolean getBool(String key) {
        return getBool(key, false);
    }

    public boolean getBool(String key, boolean def) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }
}
