// Stand-in for the host's psi.bioreactor.core.protocol.OnPhase: the accessory is on.
package psi.bioreactor.core.protocol;

import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

public class OnPhase extends BasicPhase<Object> {

    public OnPhase() {
        super("on", "On", null);
    }

    @Override public Object getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration) { return null; }
}
