// Stand-in for the host's psi.bioreactor.core.scripting.protocol.AbstractPhase: one protocol phase
// type; it gives the value an accessory gets at a time of the phase. JAXB maps only what subclasses annotate.
package psi.bioreactor.core.scripting.protocol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractPhase<T> {

    public abstract String getKey();

    public abstract T getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration);

    public abstract String getName();

    public abstract String getDescription();

    public abstract double getGraphValue(int timeSec, int durationSec);

    public abstract ParBase serialize();

    public abstract void deserialize(ParBase o);

    public abstract void setBound(boolean bound);

    public abstract boolean isBound();

    public abstract boolean isConfig();

    public abstract boolean isScripting();

    public abstract void copyFrom(AbstractPhase<?> jaxb);

    public abstract double effectiveMin();

    public abstract double effectiveMax();

    protected void serializeInt(ParMap.Builder bld) {
    }

    public Value getScalar() {
        return null;
    }
}
