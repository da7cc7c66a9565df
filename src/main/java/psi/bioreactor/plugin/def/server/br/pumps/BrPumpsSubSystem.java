/*
 * Manages the pumps of one device: a poll command (1220) returns a bitmask of pumps present, each
 * set bit leads to a per-pump query (1221), and the answers build BrPump objects, their
 * PumpMediumUsage counters and valve accessories, while cleared bits tear pumps down again. Client
 * packets arrive through the master handler and read settings or change flow, rotation, usage
 * counters and limits. Answer handlers for later pump commands pass results into the matching
 * pump, counter or valve. The shared state is pumpsMask plus the pumps and usages arrays, all
 * indexed by pump number, and handleNSC can clear a mask bit so that the next poll re-queries that
 * pump.
 */
package psi.bioreactor.plugin.def.server.br.pumps;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.core.common.pumps.PumpBase;
import psi.bioreactor.plugin.def.server.common.pumps.PumpMediumUsage;
import psi.bioreactor.plugin.def.server.common.pumps.PumpValve;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class BrPumpsSubSystem extends DeviceSubSystem {
    private static final Logger logger = Logger.getLogger(BrPumpsSubSystem.class.getName());
    
    /**
     * Upper bound for pump indexes and array sizes; eight pumps fit in the low bits of the int
     * mask.
     */
    public static final int MAX_PUMPS = 8;
    
    public static final String KEY = "pumps";

    /**
     * Minimum gap between two mask polls in detectAccessories.
     */
    private static final int ACC_DETECTING_PERIOD_MS = 8000;

    /**
     * Bit n set means pump n is present; -1 means the mask is not known yet, which is both the
     * starting value and the trigger for sending per-pump queries as init commands.
     */
    private int pumpsMask;
    /**
     * Indexed by pump number; a slot is null while that pump is absent or not yet answered.
     */
    private BrPump pumps[];
    /**
     * Usage counters per pump index, never cleared when a pump is removed, so a pump that
     * reappears at the same index is re-linked to its earlier counter.
     */
    private PumpMediumUsage usages[];
    
    /**
     * Starts at 0, so the first detectAccessories call with nowMs above 8000 polls at once.
     */
    private long lastDetectTimeMs;
    
    public BrPumpsSubSystem(Device<?,?> device) {
        super(KEY, device);
        
        pumpsMask = -1;
        pumps = new BrPump[MAX_PUMPS];
        usages = new PumpMediumUsage[MAX_PUMPS];
        
        // Dispatches client packets by operation name; unknown names fall through the switch with
        // no reply, and error replies use a name prefixed with "#".
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase params, boolean isError) {
                switch (op) {
                    // Replies with a map keyed by pump index as a string, e.g. pumps 0 and 2
                    // present give keys "0" and "2", each holding that pump's serialized state;
                    // absent pumps are left out.
                    case "get-settings" :
                    {
                        ParMap.Builder bld = new ParMap.Builder();
                        for (BrPump pump : pumps) {
                            if (pump != null) {
                                bld.put(Integer.toString(pump.getBase().getPumpIdx()), pump.serialize());
                            }
                        }
                        
                        sendPacket(connId, "settings", new Object[]{bld.getMap()});
                        
                        break;
                    }
                    // Indexes outside 0..7 or pointing at an empty slot are only logged; the
                    // client gets no reply.
                    case "set-flow" : {
                        int pumpIdx = params.getItem(0).getInt();
                        double flow = params.getItem(1).getDouble();
                        
                        BrPump pump = isValidPumpIdx(pumpIdx) ? pumps[pumpIdx] : null;
                        if (pump != null) {
                            pump.setPumpFlow(flow);
                        } else {
                            logger.warning("Unknown pump: " + pumpIdx);
                        }
                        
                        break;
                    }
                    case "set-rotation" : {
                        int pumpIdx = params.getItem(0).getInt();
                        int rotation = params.getItem(1).getInt();
                        
                        BrPump pump = isValidPumpIdx(pumpIdx) ? pumps[pumpIdx] : null;
                        if (pump != null) {
                            pump.setPumpRotation(rotation);
                        } else {
                            logger.warning("Unknown pump: " + pumpIdx);
                        }
                        
                        break;
                    }
                    // Unlike the other cases, the index is read from the params object itself
                    // rather than from its first item.
                    case "set-reset-amount" : {
                        int pumpIdx = params.getInt();
                        PumpMediumUsage usage = isValidPumpIdx(pumpIdx) ? usages[pumpIdx] : null;
                        if (usage != null) {
                            // The previous value is kept so the change can be reported with the
                            // amount that was reset.
                            double oldVal = usage.getValue();
                            usage.setValue(0.0);
                            usage.decWarning();
                            
                            // Runs only after the value is zeroed and the warning lowered, so the
                            // change is handled with the new state.
                            usage.handleAccessoryChange(true, oldVal);

                            addExperimentEvent(connId, WatchDogEventType.INFO, "Accessory " + usage.getName() + " usage reset to 0");
                            
                            // Success goes to every client so all views show the reset; the
                            // failure reply goes only to the requester.
                            sendPacketToAll("reset-amount", new Object[]{pumpIdx});
                        } else {
                            sendPacket(connId, "#reset-amount", new Object[]{pumpIdx, null});
                        }
                        
                        break;
                    }
                    // Answers only the requesting client; an unknown pump gets the text "null" as
                    // its value.
                    case "get-max-amount" : {
                        int pumpIdx = params.getItem(0).getInt();
                        if (isValidPumpIdx(pumpIdx) && usages[pumpIdx] != null) {
                            double maxMl = usages[pumpIdx].getMax();
                            
                            sendPacket(connId, "max-amount", new Object[]{pumpIdx, maxMl});
                        } else {
                            sendPacket(connId, "#max-amount", new Object[]{pumpIdx, "null"});
                        }
                        
                        break;
                    }
                    // The new maximum is read as an int even though getMax returns a double.
                    case "set-max-amount" : {
                        int pumpIdx = params.getItem(0).getInt();
                        int maxMl = params.getItem(1).getInt();
                        
                        PumpMediumUsage usage = isValidPumpIdx(pumpIdx) ? usages[pumpIdx] : null;
                        if (usage != null) {
                            usage.setMax(maxMl);

                            // The warning is lowered only when the current amount is below the new
                            // limit, e.g. amount 120 with new max 200 lowers it, while new max 100
                            // leaves it.
                            if (usage.getValue() < maxMl) {
                                usage.decWarning();
                            }
                            
                            sendPacketToAll("max-amount", new Object[]{pumpIdx, maxMl});
                        } else {
                            sendPacket(connId, "#max-amount", new Object[]{pumpIdx, "null"});
                        }
                        
                        break;
                    }
                    case "calib-set" : {
                        handleCalibSet(connId, params);
                        
                        break;
                    }
                    case "calib-start" : {
                        break;
                    }
                    case "calib-end" : {
                        break;
                    }
                    case "calib-action" : {
                        handleCalibAction(connId, params);
                        
                        break;
                    }
                    case "calib-get" : {
                        handleCalibGet(connId, params);
                        
                        break;
                    }
                }
            }
        };
        setMasterHandler(handler);
    }
    
    /**
     * Registers the first mask poll as the single init step; the following per-pump queries are
     * added as init commands by the 1220 handler while the mask is still -1.
     */
    @Override
    public void startup() throws ModuleException {
        super.startup();
        
        init.reset(1);

        sendInitCommand((short) 1220, new Object[]{});
        
        init.addInit();
    }
    
    /**
     * Accepts 0..7 only; handlers use it to guard array access with client-supplied indexes.
     */
    private static boolean isValidPumpIdx(int idx) {
        return idx >= 0 && idx < MAX_PUMPS;
    }
    
    /**
     * An error answer with id 302 clears the pump's bit, so the next 1220 answer, still reporting
     * that pump, differs from pumpsMask and triggers a fresh 1221 query for it.
     */
    private void handleNSC(Command answer, int idx) {
        if (answer.getId().shortValue() == 302) {
            pumpsMask &= ~(1 << idx);
        }
    }
    
    @Override
    public void initAnswerHandlers() {
        // Handles the mask poll; an unchanged mask returns early, so pumps are only re-queried or
        // removed when the reported set of pumps changes.
        addAnswerHandler((short) 1220, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                if (!answer.isError()) {
                    boolean changed = false;
                    
                    int newPumpsMask = answer.getIntParam(0);
                    changed = (newPumpsMask != pumpsMask);
                    
                    if (!changed) {
                        return;
                    }

                    int oldPumpsMask = pumpsMask;
                    pumpsMask = newPumpsMask;
                    
                    // A negative mask, such as the initial -1, is logged as N/A instead of a
                    // 32-bit binary string.
                    String oldBinMask = oldPumpsMask < 0 ? "N/A" : Integer.toBinaryString(oldPumpsMask);
                    String newBinMask = newPumpsMask < 0 ? "N/A" : Integer.toBinaryString(newPumpsMask);
                    
                    logger.info("Pumps changed: " + path() + " oldMask:" + oldBinMask + " newMask:" + newBinMask);
                    
                    // Without the extra-pumps feature only indexes 0..2 are examined, e.g. mask
                    // 0b1011 queries pumps 0 and 1, removes pump 2 if present and ignores bit 3.
                    int maxPumps = MAX_PUMPS;
                    if (!Server.hasFeature(Feature.PLUG_EXTRA_PUMPS)) {
                        maxPumps = Math.min(maxPumps, 3);
                    }
                    
                    // The shift binds tighter than the AND, so each test reads bit idx of the new
                    // mask.
                    for (int idx = 0; idx < maxPumps; idx++) {
                        if ((1 << idx & newPumpsMask) != 0) {
                            // The first known mask sends queries as init commands, which lets init
                            // wait for them; later changes send ordinary commands.
                            if (oldPumpsMask == -1) { //mask was unknown, now known => sequentially fill
                                sendInitCommand((short) 1221, new Object[]{idx});
                            } else {
                                sendCommand((short) 1221, new Object[]{idx});
                            }
                        } else {
                            // A cleared bit removes the pump and its valves as accessories; its
                            // usage counter stays in usages.
                            if (pumps[idx] != null) {
                                // History is suppressed only while accessories are removed and
                                // re-enabled before the removal is announced.
                                setSuppresHistory(true);
                                
                                removeAccessory(pumps[idx]);

                                PumpValve[] valves = pumps[idx].valves();
                                if (valves != null) {
                                    for (PumpValve valve : valves) {
                                        removeAccessory(valve);
                                    }
                                }
                                
                                setSuppresHistory(false);
                                
                                notifyAccessoryRemoved(pumps[idx]);
                                
                                // The slot is cleared last because the calls above still read the
                                // pump.
                                pumps[idx].removeValves();
                                pumps[idx] = null;
                            }
                        }
                    }
                }
            }
        });
        
        // Builds or refreshes one pump from its info answer; the index comes from the peer command
        // because the answer itself carries only pump data.
        addAnswerHandler((short) 1221, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                Command cmd = answer.getPeer();
                int idx = cmd.getIntParam(0);
                
                int maxPumps = MAX_PUMPS;
                if (!Server.hasFeature(Feature.PLUG_EXTRA_PUMPS)) {
                    maxPumps = Math.min(maxPumps, 3);
                }
                
                // Answers for unlicensed indexes are dropped before any slot is touched.
                if (idx >= maxPumps) {
                    logger.warning("Pump not licensed: " + idx);
                    return;
                }
                
                BrPump pump = pumps[idx];
                
                if (answer.isError()) {
                    handleNSC(answer, idx);
                    
                    String err = CommandDefs.getError(answer);
                    logger.warning("Error getting pump info: " + idx + ": " + err);
                    if (pump != null) {
                        pump.setError(err);
                    }
                } else {
                    ConfigSession config = ConfigSession.getInstance();
                    // The configured medium is read only when a new BrPump is created, since an
                    // existing pump is reused as is.
                    String medium = config.getDeviceAccessoryProperty(getDevice(), "pump-" + idx, "medium", null);
                    
                    if (pump == null) {
                        pumps[idx] = new BrPump(idx, medium, BrPumpsSubSystem.this);
                        pump = pumps[idx];
                    }
                    
                    // A reused counter is pointed at the current pump object, which may be new
                    // after a removal.
                    if (usages[idx] == null) {
                        usages[idx] = new PumpMediumUsage(BrPumpsSubSystem.this, pump);
                    } else {
                        usages[idx].setPump(pump);//just in case
                    }
                    
                    int valvesMask = answer.getIntParam(2);
                    String[] valveMediums = null;
                    // A negative valve mask leaves valveMediums null; otherwise one medium per
                    // valve is read from keys like the pump key plus "-valve-0.medium".
                    if (valvesMask >= 0) {
                        valveMediums = new String[PumpBase.VALVES_COUNT];
                        for (int i = 0; i < PumpBase.VALVES_COUNT; i++) {
                            valveMediums[i] = config.getDeviceProperty(getDevice(), pump.getKey() + "-valve-" + i + ".medium", null);
                        }
                    }
                    
                    pump.initialize(
                            answer.getDoubleParam(3),
                            answer.getDoubleParam(4),
                            answer.getDoubleParam(5),
                            answer.getBoolParam(1),    
                            answer.getIntParam(0),
                            valvesMask,
                            valveMediums
                    );
                    
                    // Before init is ready, accessories are not added here; registerAccessories
                    // adds every pump built so far, with its counter and valves.
                    if (init.isReady()) {
                        setSuppresHistory(true);
                        
                        // The hasAccessory checks keep repeated info answers for the same pump
                        // from adding duplicates.
                        if (!hasAccessory(pump.getKey())) {
                            addAccessory(pump);
                        }
                        
                        if (!hasAccessory(usages[idx].getKey())) {
                            addAccessory(usages[idx]);
                        }

                        PumpValve[] valves = pump.valves();
                        if (valves != null) {
                            for (PumpValve valve : valves) {
                                if (!hasAccessory(valve.getKey())) {
                                    addAccessory(valve);
                                }
                            }
                        }
                        
                        setSuppresHistory(false);
                        
                        // Sends the pump's usage limit to all clients once the pump is registered.
                        if (usages[idx] != null) {
                            sendPacketToAll("max-amount", new Object[]{idx, usages[idx].getMax()});
                        }
                        
                        notifyAccessoryAdded(pump);
                    }
                }
            }
        });
        
        // Status answer for one pump: errors are stored on the pump, success updates the pump and
        // then its usage counter.
        addAnswerHandler((short) 1223, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                Command cmd = answer.getPeer();
                int pumpIdx = cmd.getIntParam(0);
                
                if (answer.isError()) {
                    handleNSC(answer, pumpIdx);
                }
                
                BrPump pump = pumps[pumpIdx];
                if (pump != null) {
                    if (answer.isError()) {
                        String err = CommandDefs.getError(answer);
                        logger.warning("Error setting pump state: " + pumpIdx + ": " + err);
                        
                        pump.setError(err);
                    } else {
                        pump.handleAccessoryResponse(answer);
                        
                        // The counter copies times from the pump after the pump has handled the
                        // answer, then handles the same answer itself.
                        PumpMediumUsage usage = getUsageAccessory(pump);
                        if (usage != null) {
                            usage.copyLastTimes(pump);
                            usage.handleAccessoryResponse(answer);
                        }
                    }
                }
            }
        });
        
        // Unlike 1223, error answers here also go to handleAccessoryResponse instead of setting an
        // error text.
        addAnswerHandler((short) 1222, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                Command cmd = answer.getPeer();
                int pumpIdx = cmd.getIntParam(0);
                
                if (answer.isError()) {
                    handleNSC(answer, pumpIdx);
                }
                
                BrPump pump = pumps[pumpIdx];
                if (pump != null) {
                    pump.handleAccessoryResponse(answer);
                    
                    PumpMediumUsage usage = getUsageAccessory(pump);
                    if (usage != null) {
                        usage.copyLastTimes(pump);
                        usage.handleAccessoryResponse(answer);
                    }
                }
            }
        });

        // Routes a valve answer by pump index and valve index, both taken from the peer command;
        // nothing happens if the pump is absent or has no valves.
        addAnswerHandler((short) 1225, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                Command cmd = answer.getPeer();
                int idx = cmd.getIntParam(0);
                
                BrPump pump = pumps[idx];
                if (pump != null) {
                    PumpValve[] valves = pump.valves();
                    if (valves != null) {
                        int valveIdx = cmd.getIntParam(1);
                        PumpValve valve = valves[valveIdx];
                        valve.handleAccessoryResponse(answer);
                    }
                }
            }
        });

        // Passes the answer to the pump whether or not it is an error, after handleNSC has had a
        // chance to clear the mask bit.
        addAnswerHandler((short) 1227, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                Command cmd = answer.getPeer();
                int pumpIdx = cmd.getIntParam(0);
                
                if (answer.isError()) {
                    handleNSC(answer, pumpIdx);
                }
                
                BrPump pump = pumps[pumpIdx];
                if (pump != null) {
                    pump.handleAccessoryResponse(answer);
                }
            }
        });
        
        // Result of a calibration action, sent only to the client connection that issued the
        // command, with 0 on success or the error text under "#calib-action".
        addAnswerHandler((short) 1226, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                Command cmd = answer.getPeer();
                int pumpIdx = cmd.getIntParam(0);
                
                if (answer.isError()) {
                    handleNSC(answer, pumpIdx);
                }
                
                BrPump pump = pumps[pumpIdx];
                if (pump != null) {
                    Object cliConnId = cmd.getClientConnId();
                    // Commands without a client connection, such as internally issued ones, get no
                    // reply.
                    if (cliConnId != null) {
                        String accKey = pump.getKey();
                        if (!answer.isError()) {
                            sendPacket(cliConnId, "calib-action", new Object[]{accKey, 0});
                        } else {
                            sendPacket(cliConnId, "#calib-action", new Object[]{accKey, CommandDefs.getError(answer)});
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks up the counter by the pump's own index, so it is null only if no info answer created
     * one for that index.
     */
    private PumpMediumUsage getUsageAccessory(BrPump pump) {
        return usages[pump.getBase().getPumpIdx()];
    }
    
    @Override
    protected void registerAccessories() {
        for (BrPump pump : pumps) {
            if (pump != null) {
                addAccessory(pump);
                addAccessory(getUsageAccessory(pump));
                PumpValve[] valves = pump.valves();
                if (valves != null) {
                    for (PumpValve valve : valves) {
                        addAccessory(valve);
                    }
                }
            }
        }
    }

    @Override
    public void detectAccessories(long nowMs) {
        // Polls the mask at most once per period, e.g. with the last poll at 10000, a call at
        // 17000 is skipped and one at 18001 polls.
        if (nowMs - lastDetectTimeMs > ACC_DETECTING_PERIOD_MS) {
            lastDetectTimeMs = nowMs;

            sendCommand((short) 1220, new Object[]{});
        }
    }

    @Override
    public void deviceConnected() {
    }
}
