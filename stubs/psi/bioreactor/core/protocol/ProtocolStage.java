// Stand-in for the host's psi.bioreactor.core.protocol.ProtocolStage: one stage of an accessory's
// protocol cycle: a phase type and a duration.
package psi.bioreactor.core.protocol;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class ProtocolStage {

    private int duration;
    private AbstractPhase<?> currentPhaseType;

    public ProtocolStage() {
    }

    /** A stage with the accessory's first phase type (config phase types only where allowed). */
    public ProtocolStage(AccessoryBase acc, boolean allowConfig) throws EmptyProtocolException {
        for (AbstractPhase<?> phase : acc.supportedPhaseTypes()) {
            if (allowConfig || !phase.isConfig()) {
                currentPhaseType = phase;
                return;
            }
        }
        throw new EmptyProtocolException("no phase type for " + acc.getKey());
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int seconds) {
        duration = seconds;
    }

    public AbstractPhase<?> getCurrentPhaseType() {
        return currentPhaseType;
    }

    public void setCurrentPhaseType(AbstractPhase<?> phase) {
        currentPhaseType = phase;
    }
}
