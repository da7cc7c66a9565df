/*
 * Holds the phase-type factory and the JAXB class list shared by the client and server plugins, so
 * both sides map the same phase keys to the same phase classes.
 */
package psi.bioreactor.plugin.def;

import psi.bioreactor.core.plugin.AbstractPlugin;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.plugin.def.core.common.chemostat.PhConstantPhase;
import psi.bioreactor.plugin.def.core.common.flm.FlrLightPhase;

public abstract class DefaultPlugin extends AbstractPlugin {
    
    public DefaultPlugin(String name, int priority) {
        super(name, priority);
    }

    @Override
    public AbstractPhase<?> createPhaseType(String phaseKey) {
        // Three keys, ft, qy and ml, yield the same FlrLightPhase type; unknown keys give null,
        // and a null key throws.
        switch (phaseKey) {
            case "ft":
                // fall through
            case "qy":
                // fall through
            case "ml":
                return new FlrLightPhase();
            case "ph-cont":
                return new PhConstantPhase();
            default:
                return null;
        }
    }

    @Override
    public AbstractPhase<?>[] createAccessoryPhaseTypes(IAccessory acc) {
        return null;
    }

    @Override
    public Class<?>[] jaxbClasses() {
        // Lists exactly the two phase classes createPhaseType can return, so any new phase type
        // must be added here too.
        return new Class<?>[] {
            FlrLightPhase.class,
            PhConstantPhase.class,
        };
    }

}
