// Stand-in for the host's psi.bioreactor.core.protocol.ConstantPhase: one value for the whole phase.
package psi.bioreactor.core.protocol;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

public class ConstantPhase extends BasicPhase<Number> {

    public ConstantPhase(Value scalar) {
        super("const", "Constant", scalar);
    }

    @Override public Number getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration) {
        return scalar.getValue();
    }
}
