/*
 * Runs the gas mixer part of a bioreactor device. It keeps a total flow regulator and sensor, plus
 * per-valve regulators and sensors that are built from the device's answers while initialization
 * is not yet ready. `startup` queues the init queries and their answers fill the valve arrays. The
 * master handler serves client get/set requests by op name. The answer handlers react to replies
 * and to hardware change notifications. In percentage mode, `checkProtocol` rewrites each valve's
 * running relative setpoint so the shares fit into one, and can correct CO2 and air for CO2
 * already present in air. Mode changes go through `handleSetSwFlowMode`, which persists the mode
 * and pushes it to every regulator and sensor. The volatile mode fields are read from packet
 * handlers, answer handlers and the periodic methods.
 */
package psi.bioreactor.plugin.def.server.gasmixer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerConstants;
import psi.bioreactor.plugin.def.core.gasmixer.GasType;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class GasMixerSubSystem extends DeviceSubSystem {

    private static final Logger logger = Logger.getLogger(GasMixerSubSystem.class.getName());

    public static final String KEY = "gas-mixer";

    /**
     * Set from the boolean "mode" config flag (true gives absolute) and afterwards changed only in
     * handleSetSwFlowMode; volatile because client handlers, answer handlers and periodic calls
     * all read it.
     */
    private volatile int swFlowMode; // mode: (0) absolute flow (1) percentage
    /**
     * -1 means unknown. It is reset on connect and when proto override is released. While it is
     * -1, doAction keeps resending mode-set with 0, and the mode-set answer then stores the value.
     */
    private volatile int hwFlowMode; // real device mode (1) abs (0) perc

    /**
     * Written only by the flow-warning get and set answers, so it reads 0 until the device has
     * reported it.
     */
    private int flowWarnPerc;

    private GasMixerFlowReg flowReg;
    private GasMixerFlowSens flowSens;

    /**
     * Indexed by hardware valve index with length MAX_VALVES. Slots stay null until a valve
     * settings answer fills them. The regulator and sensor for one index are created together.
     */
    private GasMixerValveFlowReg[] valveFlowRegs;
    private GasMixerValveFlowSens[] valveFlowSens;

    /**
     * Persisted as "co2-in-air-ppm" and pushed to the device with the CO2-in-air ppm set command.
     */
    private double co2InAirPpmUser;
    private boolean useCo2InAir;
    /**
     * CO2 share of air as a 0..1 fraction, for example 400 ppm gives 0.0004. It is cleared at the
     * start of every percentage-mode checkProtocol, so it stays 0 whenever the correction is
     * skipped.
     */
    double co2InAir01;

    /**
     * Null until the first valve-init answer arrives, so the first report is always logged and
     * setValveInit always sends once.
     */
    private Boolean valveInitMode;

    public GasMixerSubSystem(Device<?, ?> device) {
        super(KEY, device);

        ConfigSession cfg = ConfigSession.getInstance();
        // A missing property defaults to absolute mode.
        boolean isAbs = cfg.getDeviceSubSysBoolProperty(this, "mode", true);

        swFlowMode = isAbs ? GasMixerConstants.MODE_ABS : GasMixerConstants.MODE_PERC;
        hwFlowMode = -1;

        co2InAirPpmUser = cfg.getDeviceSubSysDoubleProperty(this, "co2-in-air-ppm", 0);
        useCo2InAir = cfg.getDeviceSubSysBoolProperty(this, "co2-in-air-enabled", false);

        // mixer specific
        this.flowReg = new GasMixerFlowReg(this);
        this.flowSens = new GasMixerFlowSens(this);

        this.valveFlowRegs = new GasMixerValveFlowReg[GasMixerConstants.MAX_VALVES];
        this.valveFlowSens = new GasMixerValveFlowSens[GasMixerConstants.MAX_VALVES];

        // Dispatches client requests by op name and ignores unknown ops. Replies whose key starts
        // with '#' carry an error text back to the requesting connection.
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {

            @Override
            public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
                switch (op) {
                    case "get-settings": {
                        int valvesCount;
                        ParMap.Builder bld = new ParMap.Builder();
                        // Counts valves up to the first null regulator slot, so a gap ends the
                        // listing. The sensor slot is read without a check because the valve
                        // settings answer fills both arrays for the same index.
                        for (valvesCount = 0; valvesCount < GasMixerConstants.MAX_VALVES; valvesCount++) {
                            if (valveFlowRegs[valvesCount] == null)
                                break;
                            bld.put("reg-" + valveFlowRegs[valvesCount].getValveIdx(),
                                    valveFlowRegs[valvesCount].serialize());
                            bld.put("sens-" + valveFlowSens[valvesCount].getValveIdx(),
                                    valveFlowSens[valvesCount].serialize());
                        }
                        // Field order of the settings reply is: mode, valve count, per-valve map,
                        // CO2-in-air flag, ppm, flow-warning percentage.
                        sendPacket(connId, "settings", swFlowMode, valvesCount, bld.getMap(), useCo2InAir, co2InAirPpmUser, flowWarnPerc);
                    } break;
                    case "get-mode": {
                        sendPacket(connId, "mode", swFlowMode);
                    } break;
                    case "set-mode": {
                        handleSetSwFlowMode(connId, par);
                    } break;
                    case "get-flow-warn": {
                        sendPacket(connId, "flow-warn", flowWarnPerc);
                    } break;
                    case "set-flow-warn": {
                        int warn = par.getInt();
                        // Nothing is stored here. The command carries the client connection, and
                        // the flow-warning set answer handler updates flowWarnPerc and broadcasts
                        // it, or sends the error back to that client.
                        sendClientCommand(connId, (short) 1051, warn);
                    } break;
                    case "get-co2-in-air-mode": {
                        sendPacket(connId, "co2-in-air-mode", useCo2InAir);
                    } break;
                    case "set-co2-in-air-mode": {
                        // Allowed only when both a CO2 valve and an air or N2 valve exist.
                        if (isCo2InAirConfigurable()) {
                            useCo2InAir = par.getBool();
                            cfg.setDeviceSubSysProperty(GasMixerSubSystem.this, "co2-in-air-enabled", useCo2InAir);
                            sendPacketToAll("co2-in-air-mode", useCo2InAir);
                        } else {
                            sendPacket(connId, "#co2-in-air-mode", "Not configurable");
                        }
                    } break;
                    case "get-co2-in-air-ppm": {
                        sendPacket(connId, "co2-in-air-ppm", co2InAirPpmUser);
                    } break;
                    case "set-co2-in-air-ppm": {
                        if (isCo2InAirConfigurable()) {
                            // The value is read as an int, so client-set ppm is always a whole
                            // number.
                            co2InAirPpmUser = par.getInt();
                            cfg.setDeviceSubSysProperty(GasMixerSubSystem.this, "co2-in-air-ppm", co2InAirPpmUser);
                            // CO2 in air ppm set
                            sendCommand((short) 1073, co2InAirPpmUser);
                            // Broadcast so every connected client sees the new value, not just the
                            // requester.
                            sendPacketToAll("co2-in-air-ppm", co2InAirPpmUser);
                        } else {
                            sendPacket(connId, "#co2-in-air-ppm", "Not configurable");
                        }
                    } break;
                    default: break;
                }
            }
        };
        setMasterHandler(handler);
    }

    // mixer
    public void doAction(int upTimeSec) {
        // Called with the uptime. Shown code only ever drives the hardware to mode 0, so
        // absolute-flow regulation runs in software through flowReg below.
        if (hwFlowMode == -1) {
            // hardware mode unknown: set it
            sendCommand((short) 1001, 0);
        }

        // these are closed loop regs
        if (swFlowMode == GasMixerConstants.MODE_ABS) {
            // The total flow regulator is forced ON before each step, so its protocol state cannot
            // leave it idle in absolute mode.
            flowReg.setRunningProtoConfig(ProtoConfig.ON);
            flowReg.doActionWrapper(upTimeSec);
        }
    }

    /**
     * Works only in percentage mode; in absolute mode it returns before co2InAir01 or lastPercFlow
     * are touched.
     */
    public void checkProtocol(int upTimeSec) {
        if (swFlowMode == GasMixerConstants.MODE_ABS) {
            // nothing to do in absolute mode
            return;
        }

        double sum = 0;
        co2InAir01 = 0;

        List<GasMixerValveFlowReg> autoconf = null;
        // The first pass adds each fixed valve's share as value/parts and clips the valve that
        // overflows. For example, with parts 100 and values 60 then 50, the sum goes 0.6 to 1.1,
        // so the second valve is rewritten to 100*(1-0.6)=40. Any later non-zero valve is
        // rewritten to 0. Valves with "auto" phase are only collected here. Null values and
        // suspended valves are left out of the sum.
        for (GasMixerValveFlowReg reg : valveFlowRegs) {
            if (reg != null && !reg.isSuspended()) {
                reg.lastPercFlow = Double.NaN;
                ProtoConfig conf = reg.getRunningProtoConfig();
                Number valRel = (Number) conf.getValue();
                if ("auto".equals(conf.getPhaseTypeKey())) {
                    if (autoconf == null) {
                        autoconf = new ArrayList<>();
                    }
                    autoconf.add(reg);
                } else if (valRel != null) {
                    GasType gt = reg.getGasType();
                    int parts = gt.getRelUnitParts();
                    double newSum = sum + (valRel.doubleValue() / parts);
                    if (newSum > 1) {
                        reg.setRunningProtoConfig(new ProtoConfig(conf, parts * (1 - sum)));
                        sum = 1;
                    } else {
                        sum = newSum;
                    }
                }
            }
        }
        // Splits the leftover share equally among "auto" valves. For example, a sum of 0.7 with
        // two auto valves gives 0.15 each, so 15 with parts 100. When the sum has reached 1, auto
        // valves keep their current config.
        if (sum < 1 && autoconf != null) {
            double val01 = (1 - sum) / autoconf.size();
            for (GasMixerValveFlowReg reg : autoconf) {
                ProtoConfig conf = reg.getRunningProtoConfig();
                GasType gt = reg.getGasType();
                int parts = gt.getRelUnitParts();
                reg.setRunningProtoConfig(new ProtoConfig(conf, parts * val01));
            }
        }

        // The later matching valve in array order wins for both CO2 and air/N2. z01 is the
        // combined 0..1 share of all other gases, taken from getProtoConfigValue rather than the
        // running config.
        if (isCo2InAirConfigurable() && useCo2InAir()) {
            GasMixerValveFlowReg co2Reg = null;
            GasMixerValveFlowReg airReg = null;
            double z01 = 0;
            for (GasMixerValveFlowReg reg: valveFlowRegs) {
                if (reg == null || reg.isSuspended()) {
                    continue;
                }
                GasType gt = reg.getGasType();
                switch (gt) {
                case GAS_CO2:
                    co2Reg = reg;
                    break;
                case GAS_N2:
                case GAS_AIR:
                    airReg = reg;
                    break;
                default:
                    Number val = (Number) reg.getProtoConfigValue();
                    z01 += val == null ? 0 : val.doubleValue() / gt.getRelUnitParts();
                    break;
                }
            }
            // On these early returns lastPercFlow stays NaN from the first pass.
            if (co2Reg == null || airReg == null) {
                // TODO: add warning?
                return;
            }
            ProtoConfig co2Conf = co2Reg.getRunningProtoConfig();
            Number co2ValRel = (Number) co2Conf.getValue();
            ProtoConfig airConf = airReg.getRunningProtoConfig();
            Number airValRel = (Number)airConf.getValue();
            if (co2ValRel == null || airValRel == null) {
                // TODO: add warning?
                return;
            }
            int co2Parts = co2Reg.getGasType().getRelUnitParts();
            double co2Val01 = co2ValRel.doubleValue() / co2Parts;
            int airParts = airReg.getGasType().getRelUnitParts();
            double airVal01 = airValRel.doubleValue() / airParts;
            // Air is scaled up by 1/(1-c) and CO2 reduced by c, then scaled by (1-z)/(1-c), where
            // c=co2InAir01 and z=z01. Example with 400 ppm, air 0.5, CO2 0.05 and z01 0.1: air
            // becomes about 0.5002 and CO2 becomes 0.0496*0.9/0.9996, about 0.04466. A CO2 value
            // below c is clamped to 0.
            if (co2InAirPpmUser > 0) {
                co2InAir01 = co2InAirPpmUser / 1_000_000.0;
                double newAirVal01 = airVal01 / (1 - co2InAir01);
                double newCo2Val01 = Math.max(0, co2Val01 - co2InAir01) * (1 - z01) / (1 - co2InAir01);
                co2Reg.setRunningProtoConfig(new ProtoConfig(co2Conf, co2Parts * newCo2Val01));
                airReg.setRunningProtoConfig(new ProtoConfig(airConf, airParts * newAirVal01));
            }
            // Records the requested percentages from before the CO2-in-air correction, which equal
            // the original running values.
            co2Reg.lastPercFlow = co2Parts * co2Val01;
            airReg.lastPercFlow = airParts * airVal01;
        }
    }

    /**
     * Sums the valve regulators' values while skipping NaN. It returns NaN, not 0, when no valve
     * has a value, so callers can tell "no target" from zero.
     */
    double computeAbsTargetFlow() {
        double sum = Double.NaN;
        for (GasMixerValveFlowReg reg : valveFlowRegs) {
            if (reg != null) {
                double val = reg.getValue();
                if (!Double.isNaN(val)) {
                    if (Double.isNaN(sum)) {
                        sum = val;
                    } else {
                        sum += val;
                    }
                }
            }
        }
        return sum;
    }


    /**
     * Maps a NaN total regulator value to 0.
     */
    double getTargetFlow() {
        double flow = flowReg.getValue();
        return Double.isNaN(flow) ? 0 : flow;
    }

    /**
     * Sums each existing valve sensor's last absolute flow; returns 0 when no valve sensors exist
     * yet.
     */
    double computeAbsFlow() {
        double sum = 0;
        for (GasMixerValveFlowSens sens : valveFlowSens) {
            if (sens != null) {
                sum += sens.lastAbsFlowMl;
            }
        }
        return sum;
    }

    double getFlow() {
        double flow = flowSens.getValue();
        return Double.isNaN(flow) ? 0 : flow;
    }

    /**
     * Returns null both for an index at or past the array length and for a slot not yet filled.
     */
    GasMixerValveFlowSens getValveFlowSensor(int valveIdx) {
        if (valveIdx < valveFlowSens.length) {
            return valveFlowSens[valveIdx];
        } else {
            return null;
        }
    }

    GasMixerFlowSens getFlowSensor() {
        return flowSens;
    }

    int getSwFlowMode() {
        return swFlowMode;
    }

    double getFlowWarn() {
        return flowWarnPerc;
    }

    private boolean useCo2InAir() {
        return useCo2InAir;
    }

    /**
     * Bit 1 marks a CO2 valve and bit 2 marks an air or N2 valve, and both are needed. For
     * example, CO2 plus N2 gives 3, so true; air alone gives 2, so false. Unlike checkProtocol,
     * suspended valves count here.
     */
    private boolean isCo2InAirConfigurable() {
        int mask = 0;
        for (GasMixerValveFlowReg reg : valveFlowRegs) {
            if (reg == null) {
                continue;
            }
            GasType gt = reg.getGasType();
            switch (gt) {
            case GAS_CO2:
                mask |= 1;
                break;
            case GAS_N2:
            case GAS_AIR:
                mask |= 2; // anyway air
                break;
            default:
                break;
            }
        }
        return mask == 3;
    }

    private void handleSetSwFlowMode(Object connId, ParBase par) {
        //  handle only user requests
        int modeP = par.getInt();
        handleSetSwFlowMode(connId, modeP);
    }

    private void handleSetSwFlowMode(Object connId, int modeP) {
        // A null connId marks an internal call from deviceInitialized. That path returns silently,
        // while a client gets a "#mode" error.
        if (modeP == this.swFlowMode) {
            if (connId != null) {
                sendPacket(connId, "#mode", "Mode already set");
            }
            return;
        }
        this.swFlowMode = modeP;
        // Kept in device properties so deviceInitialized can re-apply it. The config stores it as
        // a boolean that is true for absolute.
        getDevice().getProperties().put("mode", Integer.valueOf(swFlowMode));
        ConfigSession cfg = ConfigSession.getInstance();
        cfg.setDeviceSubSysProperty(this, "mode", swFlowMode == GasMixerConstants.MODE_ABS);

        // Before init is ready the mode is only stored; accessories created later receive it in
        // the valve settings answer handler. Once ready, a running experiment's protocol cycles
        // for the valve regulators are cleared before each accessory switches mode.
        if (init.isReady()) {

            LiveExperimentSubSystem expSys = getGroup().getExperimentSys();
            if (expSys != null && expSys.isStarted()) {
                expSys.clearProtocolCycles(connId, Arrays.asList(valveFlowRegs));
            }

            flowReg.setMode(swFlowMode);
            for (GasMixerValveFlowReg reg : valveFlowRegs) {
                if (reg != null) {
                    reg.setMode(swFlowMode);
                }
            }
            for (GasMixerValveFlowSens sens : valveFlowSens) {
                if (sens != null) {
                    sens.setMode(swFlowMode);
                }
            }
        }
        // Broadcast only for client-triggered changes.
        if (connId != null) {
            sendPacketToAll("mode", swFlowMode);
        }
    }

    @Override
    public void startup() {
        // Queues the init queries: mode get, valve-init get, CO2-in-air mode get and total flow
        // get. Then come settings and flow for every valve index up to MAX_VALVES, and finally
        // flow-warning get. For each valve the settings query, whose answer creates the
        // accessories, is queued ahead of its flow query.
        init.reset(1);
        sendInitCommand((short) 1000);
        sendInitCommand((short) 1031);
        sendInitCommand((short) 1070);
        sendInitCommand((short) 1040);
        for (int i = 0; i < GasMixerConstants.MAX_VALVES; i++) {
            sendInitCommand((short) 1020, i);
            sendInitCommand((short) 1010, i);
        }
        sendInitCommand((short) 1050);
        init.addInit();
    }

    protected void registerAccessories() {
        // Valves whose slots are still null are skipped, so this depends on the valve settings
        // answers having filled the arrays.
        addAccessory(flowReg);
        addAccessory(flowSens);
        for (GasMixerValveFlowReg reg : valveFlowRegs) {
            if (reg != null) {
                addAccessory(reg, false);
            }
        }
        for (GasMixerValveFlowSens sens : valveFlowSens) {
            if (sens != null) {
                addAccessory(sens, false);
            }
        }
    }

    @Override
    public void deviceConnected() {
        super.deviceConnected();
        // After a reconnect the hardware mode is unknown again, so the next doAction resends
        // mode-set.
        hwFlowMode = -1;
    }

    public void deviceInitialized() {
        // handle re-initialized
        int modeP = getDevice().getProperties().getNumber("mode", swFlowMode).intValue();
        handleSetSwFlowMode(null, modeP);
    }

    private void handleValveInitChange(boolean mode) {
        // Logs only on the first report or on a change; LAST stands for true and OFF for false.
        if (valveInitMode == null || mode != valveInitMode) {
            logger.info(getDevice().getKey() + " valve init mode is now " + (mode ? "LAST" : "OFF"));
        }
        this.valveInitMode = mode;
    }

    void setValveInit(boolean mode) {
        // Sends only when the requested mode differs from the last reported one and the device is
        // not under proto override. valveInitMode changes only when the answer arrives, so
        // repeated calls before then resend.
        if (valveInitMode == null || mode != valveInitMode) {
            if (!getDevice().isProtoOverride()) {
                sendCommand((short) 1030, mode);
            }
        }
    }


    private void handleHwModeGet(int hwModeP) {
        // Repeated reports of the same mode are ignored. When the device reports 1, the user
        // regulators are marked overridden under proto override; otherwise mode-set 0 is sent.
        if (hwFlowMode == hwModeP) {
            return;
        }
        this.hwFlowMode = hwModeP;
        if (hwModeP == 1) {
            if (getDevice().isProtoOverride()) {
                userProtoOverride();
            } else {
                // the device requested externally to be in abs mode: force it to user
                sendCommand((short) 1001, 0);
            }
        }
    }

    private void handleHwModeSet(int hwModeP) {
        // A real mode change marks every valve regulator and the total regulator for reset.
        if (hwFlowMode == hwModeP) {
            return;
        }
        this.hwFlowMode = hwModeP;
        needResetValves();
        flowReg.needReset(true);
    }

    private void userProtoOverride() {
        // Valve regulators are handled first, then the total flow regulator.
        for (GasMixerValveFlowReg valveReg : valveFlowRegs) {
            if (valveReg != null) {
                userProtoOverride(valveReg);
            }
        }
        userProtoOverride(flowReg);
    }

    public void setProtoOverride(boolean protoOverride) {
        // Only releasing the override acts: regulators are marked overridden, the hardware mode
        // becomes unknown, and mode get is requested again.
        if (!protoOverride) {
            userProtoOverride();
            this.hwFlowMode = -1; // no info on real mode
            sendCommand((short) 1000);
        }
    }

    public void needResetValves() {
        for (GasMixerValveFlowReg valveReg : valveFlowRegs) {
            if (valveReg != null) {
                valveReg.needReset(true);
            }
        }
    }

    public void initAnswerHandlers() {
        // mode set
        addAnswerHandler((short) 1001, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                boolean isError = answer.isError();
                if (isError) {
                    String error = CommandDefs.getError(answer);
                    sendPacketToAll("#mode", error);
                } else {
                    Command cmd = answer.getPeer();
                    // Takes the mode from the original request (peer), since the answer only
                    // confirms it.
                    handleHwModeSet(cmd.getIntParam(0));
                }
            }
        });

        // mode get
        addAnswerHandler((short) 1000, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                handleHwModeGet(answer.getIntParam(0));
            }
        });

        // valves init mode set
        addAnswerHandler((short) 1030, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                Command cmd = answer.getPeer();
                handleValveInitChange(cmd.getBoolParam(0));
            }
        });

        // valves init mode get
        addAnswerHandler((short) 1031, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                boolean vimMode = answer.getBoolParam(0);
                handleValveInitChange(vimMode);
            }
        });

        // total flow get
        addAnswerHandler((short) 1040, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                flowSens.handleAccessoryResponse(answer);
            }
        });

        // valve gas type and max flow get
        addAnswerHandler((short) 1020, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                Command cmd = answer.getPeer();
                int valveIdx = cmd.getIntParam(0);
                if (valveIdx >= GasMixerConstants.MAX_VALVES) {
                    // Indices at or past MAX_VALVES are rejected before any array access.
                    throw new IllegalArgumentException("Invalid mixer valve idx " + valveIdx + " on " + 1020);
                }
                if (answer.isError()) {
                    // know nothing more
                } else {
                    // Rounds to three decimals of the value times 1000. For example, 0.0012345*1e6
                    // is 1234.5, rint (half to even) gives 1234, and dividing by 1000 gives 1.234.
                    double maxFlow = Math.rint(answer.getDoubleParam(0) * 1_000_000) / 1000.0;
                    GasType userGasType = GasType.fromIdx(answer.getIntParam(2));
                    // During init the accessories are recreated. After init only their max and gas
                    // type are updated, so the objects already registered stay the same.
                    if (!init.isReady()) {
                        valveFlowSens[valveIdx] = new GasMixerValveFlowSens(valveIdx, userGasType, GasMixerSubSystem.this);
                        valveFlowSens[valveIdx].setMode(swFlowMode);
                        valveFlowRegs[valveIdx] = new GasMixerValveFlowReg(valveIdx, userGasType, maxFlow, GasMixerSubSystem.this);
                        valveFlowRegs[valveIdx].setMode(swFlowMode);
                    }
                    if (valveFlowSens[valveIdx] != null) {
                        valveFlowSens[valveIdx].setMax(maxFlow);
                        valveFlowSens[valveIdx].setGasType(userGasType);
                    }
                    if (valveFlowRegs[valveIdx] != null) {
                        valveFlowRegs[valveIdx].setMax(maxFlow);
                        valveFlowRegs[valveIdx].setGasType(userGasType);
                    }
                }
            }
        });

        // valve flow get
        addAnswerHandler((short) 1010, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                Command cmd = answer.getPeer();
                int valveIdx = cmd.getIntParam(0);
                if (valveIdx >= GasMixerConstants.MAX_VALVES) {
                    throw new IllegalArgumentException("Invalid mixer valve idx " + valveIdx + " on " + 1010);
                }
                // The sensor takes every flow answer. Before init is ready, the regulator is also
                // seeded from a successful answer.
                if (valveFlowSens[valveIdx] != null) {
                    valveFlowSens[valveIdx].handleAccessoryResponse(answer);
                }
                if (!init.isReady()) {
                    if (valveFlowRegs[valveIdx] != null && !answer.isError()) {
                        valveFlowRegs[valveIdx].handleValueChanged(answer, 0);
                    }
                }
            }
        });

        // valve gas type set
        addAnswerHandler((short) 1021, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                Command cmd = answer.getPeer();
                int valveIdx = cmd.getIntParam(0);
                // The gas type comes from the request, since the answer only acknowledges it.
                GasType gas = GasType.fromIdx(cmd.getIntParam(1));
                if (valveIdx >= GasMixerConstants.MAX_VALVES) {
                    throw new IllegalArgumentException("Invalid mixer valve idx " + valveIdx + " on " + 1021);
                }
                if (valveFlowSens[valveIdx] != null) {
                    valveFlowSens[valveIdx].setGasType(gas);
                }
                if (valveFlowRegs[valveIdx] != null) {
                    valveFlowRegs[valveIdx].setGasType(gas);
                }
            }
        });

        // valve flow set
        addAnswerHandler((short) 1013, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                Command cmd = answer.getPeer();
                int valveIdx = cmd.getIntParam(0);
                if (valveIdx >= GasMixerConstants.MAX_VALVES) {
                    throw new IllegalArgumentException("Invalid mixer valve idx " + valveIdx + " on " + 1013);
                }
                if (valveFlowRegs[valveIdx] != null) {
                    valveFlowRegs[valveIdx].handleAccessoryResponse(answer);
                }
            }
        });

        // flow warning set
        addAnswerHandler((short) 1051, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                Command cmd = answer.getPeer();
                if (!answer.isError()) {
                    flowWarnPerc = cmd.getIntParam(0);
                    sendPacketToAll("flow-warn", flowWarnPerc);
                } else if (cmd.getClientConnId() != null) {
                    sendPacket(cmd.getClientConnId(), "#flow-warn", CommandDefs.getError(answer));
                }
            }
        });

        // flow warning get
        addAnswerHandler((short) 1050, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                // An error keeps the previous warning value.
                if (!answer.isError()) {
                    flowWarnPerc = answer.getIntParam(0);
                }
            }
        });

        // CO2 in air mode get
        addAnswerHandler((short) 1070, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                boolean co2 = answer.getBoolParam(0);
                // Only while initializing and not under override: if the device has CO2-in-air
                // enabled, it is switched off and the configured ppm is pushed.
                if (co2) {
                    if (!init.isReady() && !getDevice().isProtoOverride()) {
                        sendInitCommand((short) 1071, false);
                        sendCommand((short) 1073, co2InAirPpmUser);
                    }
                }
            }
        });

        // CO2 in air mode set
        addAnswerHandler((short) 1071, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                // Logs only during initialization.
                if (!init.isReady()) {
                    boolean co2 = answer.getPeer().getBoolParam(0);
                    logger.info(getDevice().getKey() + ": CO2 in Air is set to " + (co2 ? "on." : "off."));
                }
            }
        });

        // valve regulation changed on the hardware
        addAnswerHandler((short) 11400, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                // After init, a hardware regulation change marks that valve regulator for reset
                // and overridden, and does the same for the total regulator when it is valve 0. It
                // then re-reads the valve flow.
                if (init.isReady()) {
                    int valveIdx = answer.getIntParam(0);
                    GasMixerValveFlowReg valveReg = valveFlowRegs[valveIdx];
                    valveReg.needReset(true);
                    userProtoOverride(valveReg);
                    if (valveIdx == 0) {
                        userProtoOverride(flowReg);
                    }
                    sendCommand((short) 1010, valveIdx);
                }
            }
        });

        // valve settings changed on the hardware
        addAnswerHandler((short) 11402, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                if (init.isReady()) {
                    int valveIdx = answer.getIntParam(0);
                    // Re-reads the valve settings; because init is ready, the answer only updates
                    // max flow and gas type.
                    sendCommand((short) 1020, valveIdx);
                }
            }
        });

        // mode changed on the hardware
        addAnswerHandler((short) 11403, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                // Tells clients whether the software keeps control, then re-reads the mode, whose
                // answer goes to handleHwModeGet.
                if (init.isReady()) {
                    String msg = "Mode was changed manually - ";
                    if (getDevice().isProtoOverride()) {
                        sendPacketToAll("#mode-changed", msg + "the software no more controls the device.");
                    } else {
                        sendPacketToAll("mode-changed", msg + "the software will gain the control again.");
                    }
                    sendCommand((short) 1000);
                }
            }
        });

        // valves init mode changed on the hardware
        addAnswerHandler((short) 11401, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                // Re-reads the valve-init mode whether or not initialization is ready.
                sendCommand((short) 1031);
            }
        });
    }

}
