/*
 * Runs a configurable number of switches on a device, each set up either as a pump or as a
 * reverted valve, and tracks medium usage for the pumps. The constructor sizes parallel switch and
 * usage arrays from the device's "switches-count" property and installs a master handler that
 * serves client requests. Startup sends command 1070; its answer creates any missing Switch
 * objects from the config session and then refreshes every switch. Answers to 1072 and 1073 update
 * all switches or one switch, and the matching usage trackers. Slots stay null until the first
 * 1070 answer arrives, so each path checks for null.
 */
package psi.bioreactor.plugin.def.server.br.switches;

import java.util.logging.Logger;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.core.br.switches.SwitchBase;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class SwitchesSubSystem extends DeviceSubSystem {

    private static final Logger logger = Logger.getLogger(SwitchesSubSystem.class.getName());

    /**
     * Serves as the subsystem key and as the prefix of every accessory config key built below.
     */
    public static final String KEY = "switches";

    /**
     * Indexed by switch number; an entry stays null until a 1070 answer creates it.
     */
    private Switch[] switches;

    /**
     * Parallel to switches; only non-reverted (pump) slots are filled, and valve slots stay null.
     */
    private SwitchPumpMediumUsage[] usages;

    public SwitchesSubSystem(Device<?, ?> device) {
        super(KEY, device);
        // Defaults to one switch when the property is absent; both arrays share this length, so
        // indices line up.
        int switchesCount = device.getProperties().getNumber("switches-count", 1).intValue();
        switches = new Switch[switchesCount];
        usages = new SwitchPumpMediumUsage[switchesCount];
        // Dispatches on the op name; an op that matches no case gets no reply.
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
                switch (op) {
                    case "get-settings":
                        // The reply carries the switch count, a bitmask of open switches, then the
                        // switch array itself.
                        sendPacket(connId, "settings", switches.length, createMask(),
                                   switches
                        );
                        break;
                    case "set-flow": {
                        int pumpIdx = par.getItem(0).getInt();
                        double flow = par.getItem(1).getDouble();
                        // An index that is out of range or has no switch yet is ignored without
                        // any reply.
                        if (pumpIdx >= 0 && pumpIdx < switches.length && switches[pumpIdx] != null) {
                            switches[pumpIdx].setFlow(flow);
                            sendPacketToAll("flow", pumpIdx, flow);
                        }
                        break;
                    }
                    case "set-reset-amount": {
                        int pumpIdx = par.getInt();
                        SwitchPumpMediumUsage usage = usageAt(pumpIdx);
                        if (usage != null) {
                            // The old amount is kept before zeroing so handleAccessoryChange
                            // receives the value that was cleared.
                            double oldVal = usage.getValue();
                            usage.setValue(0);
                            usage.decWarning();
                            usage.handleAccessoryChange(true, oldVal);
                            addExperimentEvent(connId, WatchDogEventType.INFO,
                                               "Accessory " + usage.getName() + " usage reset to 0");
                            sendPacketToAll("reset-amount", pumpIdx);
                        } else {
                            // The '#'-prefixed reply with "null" goes only to the requester, for
                            // example when the index names a valve or lies out of range.
                            sendPacket(connId, "#reset-amount", pumpIdx, "null");
                        }
                        break;
                    }
                    case "get-max-amount": {
                        int pumpIdx = par.getItem(0).getInt();
                        SwitchPumpMediumUsage usage = usageAt(pumpIdx);
                        if (usage != null) {
                            double maxMl = usage.getMax();
                            sendPacket(connId, "max-amount", pumpIdx, maxMl);
                        } else {
                            sendPacket(connId, "#max-amount", pumpIdx, "null");
                        }
                        break;
                    }
                    case "set-max-amount": {
                        int pumpIdx = par.getItem(0).getInt();
                        SwitchPumpMediumUsage usage = usageAt(pumpIdx);
                        if (usage != null) {
                            // The new maximum is read as an int, and the client must send it as
                            // the second item.
                            int maxMl = par.getItem(1).getInt();
                            usage.setMax(maxMl);
                            // The warning is lowered only when current usage is strictly below the
                            // new maximum; at or above it, the warning state is left as is.
                            if (usage.getValue() < maxMl) {
                                usage.decWarning();
                            }
                            sendPacketToAll("max-amount", pumpIdx, maxMl);
                        } else {
                            sendPacket(connId, "#max-amount", pumpIdx, "null");
                        }
                        break;
                    }
                }
            }
        };
        setMasterHandler(handler);
    }

    @Override
    public void startup() throws ModuleException {
        super.startup();
        init.reset(1);
        sendInitCommand((short) 1070);
        init.addInit();
    }

    public void initAnswerHandlers() {
        addAnswerHandler((short) 1070, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                ConfigSession cfg = ConfigSession.getInstance();
                String devType = getDevice().getType();
                // The reversal default is true only for the two device type strings named here,
                // and false for all others.
                boolean defReverted = "Photobioreactor-041".equals(devType) || "Photobioreactor-25".equals(devType);
                for (int i = 0; i < switches.length; i++) {
                    // Only empty slots are built, so a later 1070 answer keeps existing Switch
                    // objects and just refreshes them.
                    if (switches[i] == null) {
                        String revKey = AccessoryBase.buildKey(getKey(), Integer.toString(i));
                        String swiithMode = cfg.getDeviceAccessoryProperty(getDevice(), revKey, "mode", null);
                        boolean reverted;
                        // An explicit mode wins: "valve" means reverted, "pump" means not, and any
                        // other text logs a warning and uses the device default. Without a mode,
                        // the boolean "reverted" property is read with the same default.
                        if (swiithMode != null) {
                            switch (swiithMode) {
                                case "valve":
                                    reverted = true;
                                    break;
                                case "pump":
                                    reverted = false;
                                    break;
                                default:
                                    logger.warning("Invalid switch mode in config file: ..." + revKey + "=" + swiithMode);
                                    reverted = defReverted;
                                    break;
                            }
                        } else {
                            reverted = cfg.getDeviceAccessoryBoolProperty(getDevice(), revKey, "reverted", defReverted);
                        }
                        // The key depends on the reversal chosen above, so one index may read
                        // suspendTurnsOn from a different config entry as a pump than as a valve.
                        String cfgKey = AccessoryBase.buildKey(getKey(), SwitchBase.getStaticKey(i, reverted));
                        boolean suspendTurnsOn = cfg.getDeviceAccessoryBoolProperty(getDevice(), cfgKey, "suspendTurnsOn", false);
                        // A device with a single switch that is reverted gets a fixed label; every
                        // other switch takes its static name by index and mode.
                        String label = switches.length == 1 && reverted ? "Bubble intr. valve" : SwitchBase.getStaticName(i, reverted);
                        switches[i] = new Switch(i, reverted, suspendTurnsOn, label, SwitchesSubSystem.this);
                        // only pumps (non-reverted switches) track medium usage
                        if (usages[i] == null && ! reverted) {
                            usages[i] = new SwitchPumpMediumUsage(SwitchesSubSystem.this, switches[i]);
                        }
                    }
                }
                // Runs after creation, so new and existing switches alike process this answer.
                for (Switch sw : switches) {
                    if (sw != null) {
                        sw.handleAccessoryResponse(answer);
                    }
                }
            }
        });
        addAnswerHandler((short) 1073, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                if (!answer.isError()) {
                    // Only the switch at the index named in the answered command is updated.
                    int idx = answer.getPeer().getIntParam(0);
                    if (idx < switches.length && switches[idx] != null) {
                        switches[idx].handleAccessoryResponse(answer);
                        SwitchPumpMediumUsage usage = getUsageAccessory(switches[idx]);
                        if (usage != null) {
                            // Times are copied from the switch after it has handled the answer, so
                            // the usage tracker works from the same timing before it handles the
                            // answer itself.
                            usage.copyLastTimes(switches[idx]);
                            usage.handleAccessoryResponse(answer);
                        }
                    }
                }
            }
        });
        addAnswerHandler((short) 1072, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                if (!answer.isError()) {
                    // The same handling as for 1073, but applied to every created switch.
                    for (Switch sw : switches) {
                        if (sw != null) {
                            sw.handleAccessoryResponse(answer);
                            SwitchPumpMediumUsage usage = getUsageAccessory(sw);
                            if (usage != null) {
                                usage.copyLastTimes(sw);
                                usage.handleAccessoryResponse(answer);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Relies on the switch's base index equal to its slot; returns null for valves.
     */
    SwitchPumpMediumUsage getUsageAccessory(Switch pump) {
        return usages[pump.getBase().getIdx()];
    }

    /**
     * Bounds-checked lookup for indices that come from clients; returns null when the index is out
     * of range or names a valve.
     */
    private SwitchPumpMediumUsage usageAt(int idx) {
        return idx >= 0 && idx < usages.length ? usages[idx] : null;
    }

    /**
     * Bit i is set when switch i exists and is open; with switches 0 and 2 open, the mask is 1 + 4
     * = 5.
     */
    private int createMask() {
        int mask = 0;
        int i = 0;
        for (Switch sw : switches) {
            if (sw != null && sw.getBase().isOpen()) {
                mask += (1 << i);
            }
            i++;
        }
        return mask;
    }

    /**
     * Each switch is registered, followed by its usage tracker when it has one.
     */
    protected void registerAccessories() {
        for (Switch sw : switches) {
            addAccessory(sw);
            SwitchPumpMediumUsage usage = getUsageAccessory(sw);
            if (usage != null) {
                addAccessory(usage);
            }
        }
    }

}
