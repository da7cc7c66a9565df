/*
 * Owns one PPump and the PumpMediumUsage that tracks how much medium it has pumped. It routes
 * client packets to them and matches device answers back to them. The constructor reads the pump's
 * medium from config and installs a handler for the client operations. startup sends init command
 * 1000. Its answer initializes the pump and, once init is ready, registers the pump, usage and
 * valve accessories and notifies the experiment subsystem. Answers to the flow, rotation and state
 * commands update the pump first and then the usage. The usage copies the pump's last times before
 * handling the same answer.
 */
package psi.bioreactor.plugin.def.server.ppump;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.core.common.pumps.PumpBase;
import psi.bioreactor.plugin.def.server.common.pumps.PumpMediumUsage;
import psi.bioreactor.plugin.def.server.common.pumps.PumpValve;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.live.DeviceSubSystem;

@SuppressWarnings("PublicField")
public class PPumpsSubSystem extends DeviceSubSystem {

    private static final Logger logger = Logger.getLogger(PPumpsSubSystem.class.getName());
    public static final String KEY = "pumps";
    private PPump pump;
    private PumpMediumUsage usage;

    public PPumpsSubSystem(DevicePeristalticPump device) {
        super(KEY + "-" + device.getId(), device);

        ConfigSession config = ConfigSession.getInstance();

        // Null is the default when no medium is configured, and it is passed to the pump as is.
        final String medium = config.getDeviceAccessoryProperty(device, "pump", "medium", null);

        pump = new PPump(medium, this);

        // The usage is built after the pump because it is constructed with the pump.
        usage = new PumpMediumUsage(this, pump);

        MasterPacketOperationHandler handler =  new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(final Object connId, String op, ParBase params, boolean isError) {
                switch (op) {
                    case "get-settings": {
                        ParMap.Builder bld = new ParMap.Builder();
                        bld.put("0", pump.serialize());
                        sendPacket(connId, "settings", bld.getMap());
                        break;
                    }
                    case "set-flow": {
                        double flow = params.getItem(1).getDouble();
                        pump.setPumpFlow(flow);
                        break;
                    }
                    case "set-rotation": {
                        int rotation = params.getItem(1).getInt();
                        pump.setPumpRotation(rotation);
                        break;
                    }
                    // The old amount is captured before zeroing so handleAccessoryChange receives
                    // the value being reset. The clear goes to the requesting connection's
                    // experiment log, and every client gets the reset-amount packet.
                    case "set-reset-amount": {
                        if (usage != null) {
                            double oldVal = usage.getValue();
                            usage.setValue(0);
                            usage.decWarning();
                            usage.handleAccessoryChange(true, oldVal);
                            addExperimentEvent(connId, WatchDogEventType.INFO, "Accessory " + usage.getName() + " usage reset to 0");
                            sendPacketToAll("reset-amount", 0);
                        }
                        else sendPacket(connId, "#reset-amount", 0, null);
                        break;
                    }
                    case "get-max-amount": {
                        if (usage != null) {
                            double maxMl = usage.getMax();
                            sendPacket(connId, "max-amount", 0, maxMl);
                        }
                        else sendPacket(connId, "#max-amount", 0, "null");
                        break;
                    }
                    // The warning is lowered only when the current amount is below the new
                    // maximum. For example, 300 ml used with a new max of 500 calls decWarning,
                    // but with a new max of 200 the warning stays.
                    case "set-max-amount": {
                        int maxMl = params.getItem(1).getInt();
                        if (usage != null) {
                            usage.setMax(maxMl);
                            if (usage.getValue() < maxMl)
                                usage.decWarning();
                            sendPacketToAll("max-amount", 0, maxMl);
                        }
                        else sendPacket(connId, "#max-amount", 0, "null");
                        break;
                    }
                }
            }
        };

        // register message pipe
        setMasterHandler(handler);
    }

    /**
     * init.reset(1) runs before command 1000 is sent, then addInit is called. The 1000 answer
     * handler checks init.isReady() before registering accessories.
     */
    @Override
    public void startup() throws ModuleException {
        super.startup();
        init.reset(1);
        sendInitCommand((short) 1000);
        init.addInit();
    }

    /**
     * Each answer handler is keyed by the command id it answers, matching the ids PPump sends.
     */
    public void initAnswerHandlers() {
        addAnswerHandler((short) 1000, new AnswerHandler<Command>() {
            public void handle(Command answer) {
                if (answer.isError()) {
                    String err = CommandDefs.getError(answer);
                    logger.warning("Error getting pump info: " + err);
                    pump.setError(err);
                } else {
                    ConfigSession config = ConfigSession.getInstance();

                    int valvesMask = -1;
                    String[] valveMediums = null;
                    if (valvesMask >= 0) {
                        valveMediums = new String[PumpBase.VALVES_COUNT];
                        for (int i = 0; i < PumpBase.VALVES_COUNT; i++)
                            valveMediums[i] = config.getDeviceProperty(getDevice(), pump.getKey() + "-valve-"
                                    + i + ".medium", null);
                    }
                    // The answer's parameters are passed in a fixed order: doubles 2, 3 and 4,
                    // then bool 1 and int 0.
                    pump.initialize(answer.getDoubleParam(2),
                            answer.getDoubleParam(3), answer.getDoubleParam(4),
                            answer.getBoolParam(1), answer.getIntParam(0),
                            valvesMask, valveMediums);
                }

                // This block runs after both error and success answers whenever init is ready. The
                // hasAccessory checks keep a repeated 1000 answer from adding the same accessory
                // twice. History suppression is switched on only around the additions.
                if (init.isReady()) {
                    setSuppresHistory(true);
                    if (!hasAccessory(pump.getKey()))
                        addAccessory(pump);

                    if (!hasAccessory(usage.getKey()))
                        addAccessory(usage);

                    PumpValve[] valves = pump.valves();
                    if (valves != null) {
                        for (PumpValve valve: valves) {
                            if (!hasAccessory(valve.getKey()))
                                addAccessory(valve);
                        }
                    }
                    setSuppresHistory(false);

                    sendPacketToAll("max-amount", 0, usage.getMax());
                    addExperimentEvent(WatchDogEventType.INFO, pump.getName() + " added");

                    // Protocol history is added only for a started experiment. The group-updated
                    // packet is sent whenever an experiment subsystem exists.
                    LiveExperimentSubSystem expSys = getGroup().getExperimentSys();
                    if (expSys != null) {
                        if (expSys.isStarted()) expSys.addProtocolHistory();
                        expSys.sendPacketToAll("group-updated");
                    }
                }
            }
        });
        // Only the state answer is checked for errors. An error is logged and stored on the pump,
        // and the usage is left untouched.
        addAnswerHandler((short) 1005, new AnswerHandler<Command>() {
            public void handle(Command answer) {
                if (answer.isError()) {
                    String err = CommandDefs.getError(answer);
                    logger.warning("Error setting pump state: " + err);
                    pump.setError(err);
                } else {
                    pump.handleAccessoryResponse(answer);
                    // The copy must come after the pump has handled the answer, so the usage sees
                    // the pump's updated times.
                    usage.copyLastTimes(pump);
                    usage.handleAccessoryResponse(answer);
                }
            }
        });
        addAnswerHandler((short) 1004, new AnswerHandler<Command>() {
            public void handle(Command answer) {
                pump.handleAccessoryResponse(answer);
                usage.copyLastTimes(pump);
                usage.handleAccessoryResponse(answer);
            }
        });
        addAnswerHandler((short) 1001, new AnswerHandler<Command>() {
            public void handle(Command answer) {
                pump.handleAccessoryResponse(answer);
                usage.copyLastTimes(pump);
                usage.handleAccessoryResponse(answer);
            }
        });
        // The maximum-flow answer updates only the pump, not the usage.
        addAnswerHandler((short) 1003, new AnswerHandler<Command>() {
            public void handle(Command answer) {
                pump.handleAccessoryResponse(answer);
            }
        });
    }

    /**
     * Adds the pump, usage and valves without the hasAccessory checks used in the init answer
     * handler.
     */
    protected void registerAccessories() {
        addAccessory(pump);
        addAccessory(usage);
        PumpValve[] valves = pump.valves();
        if (valves != null) {
            for (PumpValve valve: valves) {
                addAccessory(valve);
            }
        }
    }
}
