/*
 * Supplies the light factory and display name for an actinic light subsystem registered under the
 * key "ext-lights".
 */
package psi.bioreactor.plugin.def.client.br.lights;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.plugin.def.client.common.lights.ActinicLightCommon;
import psi.bioreactor.plugin.def.client.common.lights.ActinicLightsSubSystemCommon;
import psi.bioreactor.plugin.def.core.common.lights.ActinicLightBase;

public class AdditionalLightsSubSystem extends ActinicLightsSubSystemCommon {

    public static final String KEY = "ext-lights";

    public AdditionalLightsSubSystem(Device i_device) {
        super(KEY, i_device);
    }

    @Override
    protected ActinicLightCommon createLight(int idx, String i_processKey) {
        String name = ActinicLightCommon.buildExtName(i_processKey, this);
        ActinicLightBase base = new ActinicLightBase(i_processKey, getKey(), name, -1, 1000);
        // The new light holds a reference back to this subsystem as well as its base data.
        return new ActinicLightCommon(base, this);
    }

    @Override
    public String getName() {
        return "External lights";
    }

}
