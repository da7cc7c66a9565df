/*
 * Runs the thermo part of a device: it creates the regulator and a temperature sensor read through
 * command 1003, sends init command 1000 at startup and routes numbered answers to handlers. A 1000
 * answer sets the regulator and sensor ranges, 1001 and 1002 answers go to the regulator, 11000
 * triggers a new 1000, and 1110 reports the water level, which doAction polls every minute.
 * waterLevel and waterError keep the last water state between answers.
 */
package psi.bioreactor.plugin.def.server.multicultivator.thermo;

import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.server.common.thermo.ThermoSensor;
import psi.bioreactor.plugin.def.server.common.thermo.ThermoSubSystemCommon;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class ThermoSubSystem extends ThermoSubSystemCommon<ThermoReg, ThermoSensor> {

    private static final Logger logger = Logger.getLogger(ThermoSubSystem.class.getName());


    /**
     * This sensor range is applied only when the 1000 answer succeeds; the regulator gets the
     * narrower 15–60 range below.
     */
    private static final double MIN_TR_SENS_TEMP = 10.0;
    private static final double MAX_TR_SENS_TEMP = 70.0;

    private static final double MIN_TR_REG_TEMP = 15.0;
    private static final double MAX_TR_REG_TEMP = 60.0;

    /**
     * It starts at 1, which counts as OK, so a first OK reading raises no event and only a first
     * reading of 0 does.
     */
    private int waterLevel = 1;
    /**
     * Holds the last water error text reported; null means the previous 1110 answer had no error.
     */
    private String waterError;

    public ThermoSubSystem(Device<?, ?> device) {
        super("thermo", device);
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            // Only get-settings gets a reply, sent on the same connection with the regulator's
            // current min and max; other ops are ignored.
            public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
                if ("get-settings".equals(op)) {
                    ParMap.Builder bld = new ParMap.Builder();
                    bld.put("min-temp", reg.getMin());
                    bld.put("max-temp", reg.getMax());
                    sendPacket(connId, "settings", bld.getMap());
                }
            }
        };
        this.setMasterHandler(handler);
    }

    @Override
    protected ThermoReg createRegulator() {
        return new ThermoReg(this);
    }

    @Override
    protected ThermoSensor createSensor() {
        return new ThermoSensor("Current temperature", (short) 1003, this);
    }

    @Override
    public void startup() throws ModuleException {
        super.startup();
        // Init tracking is reset with 1 before command 1000 is sent and recorded; the 11000, 1000
        // and 1110 handlers check init.isReady().
        init.reset(1);
        sendInitCommand((short) 1000);
        init.addInit();
    }

    public void doAction(int upTimeSec) {
        // Uptimes of 0, 60 and 120 send the water-level query 1110, while 59 and 61 do not.
        if (upTimeSec % 60 == 0) {
            sendCommand((short) 1110);
        }
    }

    public void initAnswerHandlers() {
        addAnswerHandler((short) 11000, new DeviceSubSystem.AnswerHandler<Command>() {
            public void handle(Command answer) {
                // After init, an 11000 answer applies userProtoOverride to the regulator and sends
                // 1000 again, whose answer runs initialize once more.
                if (init.isReady()) {
                    userProtoOverride(reg);
                    sendCommand((short) 1000);
                }
            }
        });

        addAnswerHandler((short) 1003, new DeviceSubSystem.AnswerHandler<Command>() {
            public void handle(Command answer) {
                boolean wasError = sens.hasError();
                sens.handleAccessoryResponse(answer);
                // wasError is read before handleAccessoryResponse updates the sensor, so this
                // compares the old sensor state with the new answer.
                if (wasError != answer.isError()) {
                    // the sensor error state changed, reset the regulator
                    reg.needReset(true);
                }
            }
        });

        addAnswerHandler((short) 1000, new DeviceSubSystem.AnswerHandler<Command>() {
            public void handle(Command answer) {
                if (!answer.isError()) {
                    try {
                        // The setpoint comes from param 1 and param 0 is passed as an int; any
                        // exception is logged and shown as an incompatible firmware error.
                        reg.initialize(answer.getDoubleParam(1), MIN_TR_REG_TEMP, MAX_TR_REG_TEMP, answer.getIntParam(0));
                        sens.initializeRange(MIN_TR_SENS_TEMP, MAX_TR_SENS_TEMP);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "TR error", e);
                        reg.setError("Incompatible firmware");
                    }
                } else {
                    reg.setError(CommandDefs.getError(answer));
                }

                Command cmd = answer.getPeer();
                // Only after init, and only for a command not tied to a client connection, is the
                // regulator told that its accessory changed.
                if (init.isReady() && cmd.getClientConnId() == null) {
                    reg.handleAccessoryChange(true, Double.NaN);
                }

            }
        });

        addAnswerHandler((short) 1001, new DeviceSubSystem.AnswerHandler<Command>() {
            public void handle(Command answer) {
                reg.handleAccessoryResponse(answer);
            }
        });

        addAnswerHandler((short) 1002, new DeviceSubSystem.AnswerHandler<Command>() {
            public void handle(Command answer) {
                reg.handleIntensityChange(answer);
            }
        });

        addAnswerHandler((short) 1110, new DeviceSubSystem.AnswerHandler<Command>() {
            public void handle(Command answer) {
                // Answers that arrive before init is ready are dropped, errors included.
                if (!init.isReady()) {
                    return;
                }

                if (answer.isError()) {

                    String newError = answer.getError();
                    // An error is reported only when its text differs from the last one; repeats
                    // stay silent until a good answer clears waterError, after which the same
                    // error is reported again.
                    if ((waterError == null) || !waterError.equals(newError)) {
                        waterError = newError;
                        String msg = "Water level error: " + waterError;
                        Server.getWatchDog().notifyUser("device", WatchDogEventType.SEVERE, getDevice().createEmailString() + msg);
                        addExperimentEvent(WatchDogEventType.SEVERE, msg);
                    }
                    return;
                }
                waterError = null;

                int newLevel = answer.getIntParam(0);
                if (waterLevel == newLevel) {
                    return;
                }

                // reset the regulator regardless of the current temp regime
                reg.needReset(true);

                WatchDogEventType t;
                String msg;
                // Only level 0 counts as low and also notifies the watchdog user; any other value
                // is logged as OK at INFO level.
                if (newLevel == 0) {
                    msg = "Water level low";
                    t = WatchDogEventType.SEVERE;

                    Server.getWatchDog().notifyUser("device", WatchDogEventType.SEVERE, getDevice().createEmailString() + msg);

                } else {
                    msg = "Water level OK";
                    t = WatchDogEventType.INFO;
                }
                addExperimentEvent(t, msg);

                // The level is stored last, so each change from 0 to a non-zero level or back
                // gives one event.
                waterLevel = newLevel;
            }
        });
    }
}
