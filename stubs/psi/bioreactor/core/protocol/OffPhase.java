// Stand-in for the host's psi.bioreactor.core.protocol.OffPhase: the accessory is off.
package psi.bioreactor.core.protocol;

import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

public class OffPhase extends BasicPhase<Object> {

    private final boolean config;

    public OffPhase() {
        this(false);
    }

    /** config: the phase only configures the accessory (a measurement that is not taken). */
    public OffPhase(boolean config) {
        super("off", "Off", null);
        this.config = config;
    }

    @Override public Object getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration) { return null; }

    @Override public boolean isConfig() { return config; }
}
