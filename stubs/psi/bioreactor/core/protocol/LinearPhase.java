// Stand-in for the host's psi.bioreactor.core.protocol.LinearPhase: from the value to an end value
// along the phase.
package psi.bioreactor.core.protocol;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

public class LinearPhase extends BasicPhase<Number> {

    private double end;

    public LinearPhase(Value scalar) {
        super("linear", "Linear", scalar);
        end = scalar.getValue();
    }

    @Override public Number getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration) {
        double start = scalar.getValue();
        return duration <= 0 ? start : start + (end - start) * timeSec / duration;
    }

    @Override protected void serializeInt(ParMap.Builder bld) {
        super.serializeInt(bld);
        bld.put("end", end);
    }

    @Override public void deserialize(ParBase o) {
        super.deserialize(o);
        if (o.get("end") != null)
            end = o.get("end").getDouble();
    }

    @Override public double effectiveMin() { return Math.min(scalar.getValue(), end); }

    @Override public double effectiveMax() { return Math.max(scalar.getValue(), end); }
}
