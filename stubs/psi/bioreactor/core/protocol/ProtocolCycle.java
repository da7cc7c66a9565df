// Stand-in for the host's psi.bioreactor.core.protocol.ProtocolCycle: the stages of one accessory in a
// protocol.
package psi.bioreactor.core.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import psi.bioreactor.core.scripting.accessories.IAccessory;

public class ProtocolCycle {

    private final IAccessory acc;
    private final List<ProtocolStage> stages = new ArrayList<>();

    public ProtocolCycle(IAccessory acc) {
        this.acc = acc;
    }

    public IAccessory getAccessory() {
        return acc;
    }

    public Collection<ProtocolStage> stages() {
        return stages;
    }

    public void addAllStages(Collection<ProtocolStage> s) {
        stages.addAll(s);
    }

    public void addStage(ProtocolStage s) {
        stages.add(s);
    }

    public boolean isEmpty() {
        return stages.isEmpty();
    }

    /** The lowest value any stage's phase gives, NaN without stages. */
    public double effectiveMin() {
        double min = Double.NaN;
        for (ProtocolStage s : stages) {
            double v = s.getCurrentPhaseType() == null ? Double.NaN : s.getCurrentPhaseType().effectiveMin();
            if (!Double.isNaN(v) && (Double.isNaN(min) || v < min))
                min = v;
        }
        return min;
    }
}
