/*
 * Saturation light tied to one measuring light. Its key and label include the measuring light's
 * name. It offers no phase types of its own; its level is set through the measuring light's
 * FlrLightPhase.
 */
package psi.bioreactor.plugin.def.core.common.flm;

import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class SaturationLightBase extends FlrLightBase {

    private static final String SAT_KEY_PREFIX = "saturation-";

    public SaturationLightBase(String lightName, MeasuringLightBase ml, String sysKey) {
        this(lightName, ml, sysKey, -1, null);
    }

    public SaturationLightBase(String lightName, MeasuringLightBase ml, String sysKey, int channel, String unit) {
        // The key is "saturation-" + measuring name + "-" + own name; e.g. measuring "a" and light
        // "b" give "saturation-a-b".
        super(SAT_KEY_PREFIX + ml.getLightName() + "-", lightName, sysKey, "Flm " + ml.getLightName() + " saturation " + lightName, channel, unit);
    }

    @Override
    public int getChannel() { return channel; }

    @Override
    public int getGraphStyle() {
        return 65536;
    }

    @Override
    public AbstractPhase<?>[] supportedPhaseTypes() {
        return null;
    } // nothing supported
}
