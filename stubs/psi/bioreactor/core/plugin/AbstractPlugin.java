// Stand-in for the host's psi.bioreactor.core.plugin.AbstractPlugin: what every plug-in gives the
// host on both sides: its name, priority, protocol phase types and JAXB classes.
package psi.bioreactor.core.plugin;

import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public abstract class AbstractPlugin {

    private final String name;
    private final int priority;

    public AbstractPlugin(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public AbstractPhase<?> createPhaseType(String phaseKey) {
        return null;
    }

    public AbstractPhase<?>[] createAccessoryPhaseTypes(IAccessory acc) {
        return null;
    }

    public Class<?>[] jaxbClasses() {
        return new Class<?>[0];
    }
}
