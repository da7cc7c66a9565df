/*
 * Manages up to four external lights under the key "ext-lights". At startup it queries settings
 * and calibration for channels 0 to 3. detectAccessories repeats that poll at most once per 20
 * seconds. Names come only from settings answers, falling back to a channel letter when the answer
 * is an error.
 */
package psi.bioreactor.plugin.def.server.br.lights;

import java.util.logging.Logger;

import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightsCmdIds;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightsSubSystemCommon;
import psi.bioreactor.server.live.Device;

public class AdditionalLightsSubSystem extends ActinicLightsSubSystemCommon {
    private static final Logger logger = Logger.getLogger(AdditionalLightsSubSystem.class.getName());

    public static final String KEY = "ext-lights";

    private static final int MAX_EXT_LIGHTS = 4;
    private static final int ACC_DETECTING_PERIOD_MS = 20000;
    /**
     * Starts at 0, so the first detectAccessories call with nowMs above 20000 polls at once.
     */
    private long lastDetectTimeMs;

    private static ActinicLightsCmdIds createCmdIds(Device<?, ?> device) {
        ActinicLightsCmdIds cmdIds = new ActinicLightsCmdIds();
        cmdIds.LIGHT_CHANGE = (short) 11202;
        cmdIds.GET_LIGHT_CALIBRATION = (short) 1033;
        cmdIds.SET_LIGHT_CALIBRATION = (short) 1034;
        cmdIds.GET_LIGHT_SETTINGS = (short) 1038;
        cmdIds.SET_LIGHT_DAC_PERC = (short) 1035;
        cmdIds.SET_LIGHT_INTENSITY = (short) 1036;
        cmdIds.SET_LIGHT_STATE = (short) 1037;
        return cmdIds;
    }

    public AdditionalLightsSubSystem(Device<?, ?> device) {
        super(KEY, device, createCmdIds(device));
    }

    @Override
    protected AdditionalLight createLight(String name, int channel) {
        return new AdditionalLight(name, channel, this);
    }

    @Override
    public void startup() throws ModuleException {
        super.startup();

        configure(new String[0], true);

        // All eight init queries, two per channel, are sent between the init reset and addInit.
        init.reset(1);
        for (int i = 0; i < MAX_EXT_LIGHTS; i++) {
            sendInitCommand(cmdIds.GET_LIGHT_SETTINGS, i);
            sendInitCommand(cmdIds.GET_LIGHT_CALIBRATION, i);
        }
        init.addInit();
    }

    public void detectAccessories(long nowMs) {
        // The comparison is strict. With the last poll at 0, nowMs of 20000 does nothing and 20001
        // polls.
        if (nowMs - lastDetectTimeMs > ACC_DETECTING_PERIOD_MS) {
            lastDetectTimeMs = nowMs;
            for (int i = 0; i < MAX_EXT_LIGHTS; i++) {
                sendCommand(cmdIds.GET_LIGHT_SETTINGS, i);
                sendCommand(cmdIds.GET_LIGHT_CALIBRATION, i);
            }
        }
    }

    @Override
    protected String extractLightName(Command answer) {
        Command cmd = answer.getPeer();
        // Only answers to the settings query yield a name. Calibration answers return null.
        if (cmd.getId().shortValue() == cmdIds.GET_LIGHT_SETTINGS.shortValue()) {
            int ch = cmd.getIntParam(0);
            // On error the name is a letter per channel: channel 0 gives "A" and channel 3 gives
            // "D". Otherwise the name is string parameter 4.
            if (answer.isError())
                return new String(new char[] { (char)('A' + ch) });
            else
                return answer.getStringParam(4);
        }
        else
            return null;
    }
}
