/*
 * Manages the multicultivator's actinic lights as one subsystem. It maps the light commands to
 * device command ids, creates one light per channel, and registers an extra multi-light accessory
 * whose maximum is the lowest per-light maximum. A light-change reply triggers a protocol-state
 * query for its channel. If a protocol is running, that light is marked for reset so its next
 * action sends a stop first, and confirmed stops are logged.
 */
package psi.bioreactor.plugin.def.server.multicultivator.lights;

import java.util.logging.Logger;

import psi.bioreactor.core.accessories.Lights;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightCommon;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightsCmdIds;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightsSubSystemCommon;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class ActinicLightsSubSystem extends ActinicLightsSubSystemCommon {
    private static final Logger logger = Logger.getLogger(ActinicLightsSubSystem.class.getName());

    public static final String KEY = "actinic-lights";

    /**
     * Combined light accessory; its maximum is set by updateMax once the device is initialized.
     */
    private ActinicMultiLight ml = new ActinicMultiLight(this);

    private static ActinicLightsCmdIds createCmdIds() {
        ActinicLightsCmdIds cmdIds = new ActinicLightsCmdIds();
        cmdIds.LIGHT_CHANGE = (short) 11001;
        cmdIds.GET_LIGHT_CALIBRATION = (short) 1032;
        cmdIds.GET_LIGHT_SETTINGS = (short) 1021;
        cmdIds.SET_LIGHT_CALIBRATION = (short) 1034;
        cmdIds.SET_LIGHT_DAC_PERC = (short) 1025;
        cmdIds.SET_LIGHT_INTENSITY = (short) 1024;
        cmdIds.SET_LIGHT_STATE = (short) 1022;
        return cmdIds;
    }

    public ActinicLightsSubSystem(Device<?, ?> device) {
        super(KEY, device, createCmdIds());
    }

    public void deviceInitialized() {
        updateMax();
    }

    /**
     * Takes the smallest non-NaN maximum, so 100 and 2000 give 100; with no usable value the
     * multi-light gets Double.MAX_VALUE.
     */
    private void updateMax() {
        double max = Double.MAX_VALUE;
        for (ActinicLightCommon<?> al : lights()) {
            if (!Double.isNaN(al.getMax())) {
                double alMax = al.getMax();
                if (alMax < max) {
                    max = alMax;
                }
            }
        }
        ml.setMax(max);
    }

    @Override
    protected void handleLightChange(Command answer) {
        super.handleLightChange(answer);
        // The multi-light is touched only after initialization is ready, so replies that arrive
        // during startup leave it alone.
        if (init.isReady())
            userProtoOverride(ml);
    }

    @Override
    public void setProtoOverride(boolean protoOverride) {
        super.setProtoOverride(protoOverride);
        // Only clearing the override calls userProtoOverride for the multi-light; setting it does
        // nothing more here.
        if (!protoOverride)
            userProtoOverride(ml);
    }

    @Override
    public void initAnswerHandlers() {
        super.initAnswerHandlers();

        addAnswerHandler((short) 11003, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                handleLightChange(answer);

                // The query is skipped before initialization is ready; during initialization
                // ActinicLight.sendInitCommands already sends 1067 for each channel.
                if (init.isReady()) {
                    int ch = answer.getIntParam(0);

                    //get the protocol that was possibly started on the light
                    sendCommand((short) 1067, ch);
                }
            }
        });

        addAnswerHandler((short) 1067, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                if (!answer.isError()) {
                    Command cmd = answer.getPeer();
                    // The vessel id is read from the request this reply answers, and the protocol
                    // state from the reply's first parameter.
                    int vesselId = cmd.getIntParam(0);
                    int protoState = answer.getIntParam(0);
                    if (protoState != ActinicLight.PROTO_STOPPED) {
                        // Flagging the light makes its next applyAction send a 1060 stop before it
                        // applies new settings.
                        ActinicLightCommon<?> al = Lights.getByChannel(lights, vesselId);

                        //need to force re-send proto next time
                        al.needReset(true);

                        logger.info("Multicultivator " + getDevice().getId() + " is running a protocol on vessel #" + vesselId);
                    }
                }
            }
        });

        addAnswerHandler((short) 1060, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                if (!answer.isError()) {
                    Command cmd = answer.getPeer();
                    int vesselId = cmd.getIntParam(0);
                    // This state is the one that was requested, read from the sent command, so the
                    // warning is logged only when a stop request succeeded.
                    int protoState = cmd.getIntParam(1);

                    if (protoState == ActinicLight.PROTO_STOPPED) {
                        logger.warning("Multicultivator " + getDevice().getId() + " protocol was stopped on vessel #" + vesselId);
                    }
                }
            }
        });
    }

    @Override
    protected ActinicLight createLight(String lightName, int channel) {
        return new ActinicLight(channel, lightName, this);
    }

    @Override
    public void registerAccessories() {
        // The multi-light accessory is added after whatever the base class registers.
        super.registerAccessories();
        addAccessory(ml);
    }
}
