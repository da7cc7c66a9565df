// Part of the host stand-in for psi.bioreactor.core.protocol: what the host's own phase types
// (off, on, constant, linear, sine, script, ...) share.
package psi.bioreactor.core.protocol;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

abstract class BasicPhase<T> extends AbstractPhase<T> {

    private final String key, name;
    private boolean bound;
    protected Value scalar;

    BasicPhase(String key, String name, Value scalar) {
        this.key = key;
        this.name = name;
        this.scalar = scalar == null ? null : new Value(scalar);
    }

    @Override public String getKey() { return key; }

    @Override public String getName() { return name; }

    @Override public String getDescription() { return scalar == null ? name : name + ":" + scalar; }

    @Override public double getGraphValue(int timeSec, int durationSec) {
        T v = getValue(null, null, timeSec, durationSec);
        return v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
    }

    @Override protected void serializeInt(ParMap.Builder bld) {
        if (scalar != null)
            scalar.serializeInt(bld);
        bld.put("bound", bound);
    }

    @Override public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        serializeInt(bld);
        return bld.getMap();
    }

    @Override public void deserialize(ParBase o) {
        if (scalar != null)
            scalar.deserialize(o);
        ParBase b = o.get("bound");
        bound = b != null && b.getBool();
    }

    @Override public void setBound(boolean bound) { this.bound = bound; }

    @Override public boolean isBound() { return bound; }

    @Override public boolean isConfig() { return false; }

    @Override public boolean isScripting() { return false; }

    @Override public void copyFrom(AbstractPhase<?> other) {
        if (scalar != null && other.getScalar() != null)
            scalar.setValue(other.getScalar().getValue());
    }

    @Override public double effectiveMin() { return scalar == null ? Double.NaN : scalar.getValue(); }

    @Override public double effectiveMax() { return effectiveMin(); }

    @Override public Value getScalar() { return scalar; }
}
