// Stand-in for the host's psi.bioreactor.core.protocol.AutoPhase: the device regulates by itself.
package psi.bioreactor.core.protocol;

import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

public class AutoPhase extends BasicPhase<Object> {

    public AutoPhase() {
        super("auto", "Auto", null);
    }

    @Override public Object getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration) { return null; }
}
