// Stand-in for the host's psi.bioreactor.core.protocol.SinePhase: the value swings around a mean
// with an amplitude and a period.
package psi.bioreactor.core.protocol;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

public class SinePhase extends BasicPhase<Number> {

    private double amplitude;
    private int periodSec = 86400;

    public SinePhase(Value scalar) {
        super("sine", "Sine", scalar);
    }

    @Override public Number getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration) {
        return scalar.getValue() + amplitude * Math.sin(2 * Math.PI * timeSec / periodSec);
    }

    @Override protected void serializeInt(ParMap.Builder bld) {
        super.serializeInt(bld);
        bld.put("amplitude", amplitude);
        bld.put("period", periodSec);
    }

    @Override public void deserialize(ParBase o) {
        super.deserialize(o);
        if (o.get("amplitude") != null)
            amplitude = o.get("amplitude").getDouble();
        if (o.get("period") != null)
            periodSec = o.get("period").getInt();
    }

    @Override public double effectiveMin() { return scalar.getValue() - Math.abs(amplitude); }

    @Override public double effectiveMax() { return scalar.getValue() + Math.abs(amplitude); }
}
