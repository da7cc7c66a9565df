// Stand-in for the host's psi.bioreactor.core.protocol.ProtoConfig: the setting an accessory is to follow now, a
// phase type key and its current value (a user's value or the running protocol phase's).
package psi.bioreactor.core.protocol;

public class ProtoConfig {

    public static final ProtoConfig ON = build(false, "on", 1, -1);
    public static final ProtoConfig OFF = build(false, "off", null, -1);
    public static final ProtoConfig EMPTY = build(false, null, null, -1);

    private String phaseTypeKey;
    private final Object value;

    /** A user's value (a constant phase). */
    public ProtoConfig(Object value) {
        this.value = value;
        phaseTypeKey = "const";
    }

    public ProtoConfig(ProtoConfig base, double newValue) {
        this(newValue);
        phaseTypeKey = base.phaseTypeKey;
    }

    public static ProtoConfig build(boolean b, String phaseTypeKey, Object value, int i) {
        ProtoConfig c = new ProtoConfig(value);
        c.phaseTypeKey = phaseTypeKey;
        return c;
    }

    public static boolean isOff(ProtoConfig c) {
        return c != null && "off".equals(c.phaseTypeKey);
    }

    public static boolean isOn(ProtoConfig c) {
        return c != null && "on".equals(c.phaseTypeKey);
    }

    public static boolean isEmpty(ProtoConfig c) {
        return c == null || c.phaseTypeKey == null;
    }

    public Object getValue() {
        return value;
    }

    public String getPhaseTypeKey() {
        return phaseTypeKey;
    }

    @Override
    public String toString() {
        return phaseTypeKey + ":" + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
    }
}
