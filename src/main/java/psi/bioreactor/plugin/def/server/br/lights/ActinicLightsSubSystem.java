/*
 * Binds the shared actinic-lights subsystem to the key "actinic-lights" and to this board's
 * command ids, and builds every light as an ActinicLight.
 */
package psi.bioreactor.plugin.def.server.br.lights;

import psi.bioreactor.plugin.def.server.common.lights.ActinicLightsCmdIds;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightsSubSystemCommon;
import psi.bioreactor.server.live.Device;

public class ActinicLightsSubSystem extends ActinicLightsSubSystemCommon {
    public static final String KEY = "actinic-lights";

    /**
     * Static because it runs inside the superclass constructor call, before the instance exists.
     * Each field maps one light operation to its command id.
     */
    private static ActinicLightsCmdIds createCmdIds() {
        ActinicLightsCmdIds cmdIds = new ActinicLightsCmdIds();
        cmdIds.LIGHT_CHANGE = (short) 11001;
        cmdIds.GET_LIGHT_CALIBRATION = (short) 1006;
        cmdIds.GET_LIGHT_SETTINGS = (short) 1001;
        cmdIds.SET_LIGHT_CALIBRATION = (short) 1007;
        cmdIds.SET_LIGHT_DAC_PERC = (short) 1004;
        cmdIds.SET_LIGHT_INTENSITY = (short) 1002;
        cmdIds.SET_LIGHT_STATE = (short) 1003;
        return cmdIds;
    }

    public ActinicLightsSubSystem(Device<?, ?> device) {
        super(KEY, device, createCmdIds());
    }

    /**
     * Called by the common subsystem for each configured light name and channel.
     */
    @Override
    protected ActinicLight createLight(String name, int channel) {
        return new ActinicLight(name, channel, this);
    }

}
