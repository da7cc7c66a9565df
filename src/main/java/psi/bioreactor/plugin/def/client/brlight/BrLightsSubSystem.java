package psi.bioreactor.plugin.def.client.brlight;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.plugin.def.client.common.lights.ActinicLightCommon;
import psi.bioreactor.plugin.def.client.common.lights.ActinicLightsSubSystemCommon;
import psi.bioreactor.plugin.def.core.common.lights.ActinicLightBase;

public class BrLightsSubSystem extends ActinicLightsSubSystemCommon {
    public static final String KEY = "actinic-lights";

    public BrLightsSubSystem(Device device) {
        super(KEY, device);
        isDeviceSpecific = true;
    }

    @Override
    protected ActinicLightCommon createLight(int channel, String lightName) {
        String label = ActinicLightCommon.buildName(lightName, this);
        ActinicLightBase base = new ActinicLightBase(lightName, getKey(), label, -1, 1000);
        return new ActinicLightCommon(base, this);
    }

    @Override
    public String getName() {
        return "BR lights";
    }
}
