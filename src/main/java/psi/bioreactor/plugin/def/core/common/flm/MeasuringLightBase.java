/*
 * Measuring light keyed "light-" plus its name, which also holds the saturation lights tied to it.
 * setSatLights must be called before supportedPhaseTypes. That method builds an FlrLightPhase from
 * this light, which copies each saturation light's scalar. The other phase it offers is a script
 * phase returning a list.
 */
package psi.bioreactor.plugin.def.core.common.flm;

import java.util.List;

import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class MeasuringLightBase extends FlrLightBase {

    /**
     * Set after construction through setSatLights and stored as given, without a copy.
     */
    private List<SaturationLightBase> satLights; // isn't known at time of construction

    public MeasuringLightBase(String lightName, String sysKey) {
        this(lightName, sysKey, -1, null);
    }

    public MeasuringLightBase(String lightName, String sysKey, int channel, String unit) {
        super("light-", lightName, sysKey, "Flm measuring " + lightName, channel, unit);
    }

    @Override
    public AbstractPhase<?>[] supportedPhaseTypes() {
        return new AbstractPhase<?>[]{
                new FlrLightPhase(this),
                new ScriptPhase("result = [ 30, 300, 500 ];")
        };
    }

    public void setSatLights(List<SaturationLightBase> satLightsBase) {
        this.satLights = satLightsBase;
    }

    public List<SaturationLightBase> getSatLights() {
        return satLights;
    }
}
