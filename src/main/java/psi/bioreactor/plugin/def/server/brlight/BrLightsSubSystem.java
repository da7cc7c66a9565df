/*
 * Sets up the shared actinic-lights subsystem for the BRLight device, giving it this device's
 * command ids and making a BrLight for each configured channel.
 */
package psi.bioreactor.plugin.def.server.brlight;

import java.util.logging.Logger;

import psi.bioreactor.plugin.def.server.common.lights.ActinicLightCommon;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightsCmdIds;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightsSubSystemCommon;
import psi.bioreactor.server.live.Device;

/**
 * @brief Подсистема актиничного освещения прибора BRLight.
 *
 */
public class BrLightsSubSystem extends ActinicLightsSubSystemCommon {

    private static final Logger logger = Logger.getLogger(BrLightsSubSystem.class.getName());

    public static final String KEY = "actinic-lights";

    /**
     * The common lights code sends and matches commands by these ids, so each field must match the
     * id the firmware uses for that operation.
     */
    private static ActinicLightsCmdIds createCmdIds() {
        ActinicLightsCmdIds cmdIds = new ActinicLightsCmdIds();
        cmdIds.LIGHT_CHANGE = 11001;
        cmdIds.GET_LIGHT_CALIBRATION = 1005;
        cmdIds.GET_LIGHT_SETTINGS = 1001;
        cmdIds.SET_LIGHT_CALIBRATION = 1006;
        cmdIds.SET_LIGHT_DAC_ABS = 1003;
        cmdIds.SET_LIGHT_INTENSITY = 1002;
        cmdIds.SET_LIGHT_STATE = 1004;
        return cmdIds;
    }

    public BrLightsSubSystem(Device<?, ?> device) {
        super(KEY, device, createCmdIds());
        // This is set after the super constructor runs, so it holds once construction is complete.
        isDeviceSpecific = true;
    }

    @Override
    protected ActinicLightCommon<?> createLight(String name, int channel) {
        return new BrLight(name, channel, this);
    }
}
