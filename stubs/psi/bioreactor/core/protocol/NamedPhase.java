// Stand-in for the host's psi.bioreactor.core.protocol.NamedPhase: one of a few named modes
// (value: the mode's key).
package psi.bioreactor.core.protocol;

import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

public class NamedPhase extends BasicPhase<String> {

    private final String name;
    private final boolean config;

    public NamedPhase(String name, String label, boolean config) {
        super("named", label, null);
        this.name = name;
        this.config = config;
    }

    @Override public String getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration) { return name; }

    @Override public boolean isConfig() { return config; }
}
