// Stand-in for the host's psi.bioreactor.core.protocol.RangePhase: a regulator keeps its sensor
// between a low and a high bound (value: the two bounds).
package psi.bioreactor.core.protocol;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

public class RangePhase extends BasicPhase<Number[]> {

    private double low, high;
    private final String unit;
    private final int direction;

    public RangePhase(double low, double high, String unit, int direction) {
        super("range", "Range", null);
        this.low = low;
        this.high = high;
        this.unit = unit;
        this.direction = direction;
    }

    @Override public Number[] getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration) {
        return new Number[] {low, high};
    }

    @Override public String getDescription() { return getName() + ":" + low + "-" + high + " " + unit; }

    @Override protected void serializeInt(ParMap.Builder bld) {
        super.serializeInt(bld);
        bld.put("low", low);
        bld.put("high", high);
        bld.put("direction", direction);
    }

    @Override public void deserialize(ParBase o) {
        super.deserialize(o);
        low = o.get("low").getDouble();
        high = o.get("high").getDouble();
    }

    @Override public double effectiveMin() { return low; }

    @Override public double effectiveMax() { return high; }
}
