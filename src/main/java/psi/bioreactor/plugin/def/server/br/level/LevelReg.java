/*
 * Keeps the vessel fluid level in range by driving an inflow and an outflow pump accessory from
 * vessel and barrel level sensor readings. Each doAction tick looks up both flow accessories in
 * the group by their configured keys, reads both sensors through the subsystem, sets each pump's
 * running config to ON or OFF, and then lets each pump act by calling its doActionWrapper. The
 * accessory's value records the pump direction: 1 while filling, -1 while draining, 0 with both
 * off, and NaN on any error. The tempError field is cleared at the start of each tick and keeps
 * only the first error raised during that tick. When the phase is "slave", a pumping turbidostat
 * in the same group can keep the inflow running at normal level.
 */
package psi.bioreactor.plugin.def.server.br.level;

import java.util.logging.Logger;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.plugin.def.core.br.level.LevelRegBase;
import psi.bioreactor.plugin.def.server.common.turbidostat.TurbidoReg;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.live.Group;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public class LevelReg extends ServerAccessoryBase<LevelRegBase, LevelSubSystem> {
    private static final Logger logger = Logger.getLogger(LevelReg.class.getName());
    /**
     * These defaults form the flow keys from "switches" and "pump-0" for inflow and "pump-1" for
     * outflow when the properties are not set.
     */
    private static final int DEFAULT_IN_SWITCH_PUMP_IDX = 0;
    private static final int DEFAULT_OUT_SWITCH_PUMP_IDX = 1;
    
    /**
     * Each FlowConfig holds one direction's pump key and whether that pump was found, so
     * availability changes are logged only on transitions.
     */
    private FlowConfig inFlowCfg;
    private FlowConfig outFlowCfg;
    private LevelConfig vesselCfg;
    private LevelConfig barrelCfg;
    
    /**
     * The hasSens flag flips only on transitions, so each sensor loss or recovery is logged once;
     * type labels log and error text.
     */
    private class LevelConfig {
        private boolean hasSens = true;
        private String type;
        
        private LevelConfig(int period, String type) {
            this.type = type;
        }
    }
    
    private class FlowConfig {
        private String flowKey;
        private boolean hasReg = true;
        
        FlowConfig(boolean in) {
            int switchNr = in ? DEFAULT_IN_SWITCH_PUMP_IDX : DEFAULT_OUT_SWITCH_PUMP_IDX;
            String regKey = AccessoryBase.buildKey("switches", "pump-" + switchNr);            
            // The inFlowReg or outFlowReg accessory property overrides the default pump key.
            flowKey = readAccessoryProperty(in ? "inFlowReg" : "outFlowReg", regKey);
        }
    }
    
    /**
     * Limits the empty-barrel user alert to one per episode; it is cleared once the barrel reads a
     * valid non-zero level.
     */
    private boolean barrelWarn = false;
    private String tempError;

    public LevelReg(LevelSubSystem sys) {
        super(new LevelRegBase(sys.getKey()), sys);
        
        inFlowCfg = new FlowConfig(true);
        outFlowCfg = new FlowConfig(false);
        
        int fluctuationsPeriodSec = readAccessoryIntProperty("fluctuationTimeoutSec", 16);
        vesselCfg = new LevelConfig(fluctuationsPeriodSec, "vessel");
        barrelCfg = new LevelConfig(fluctuationsPeriodSec, "barrel");
        
        // The initial running config is the named phase "slave".
        setRunningProtoConfig(ProtoConfig.build(false, "named", "slave", -1));
    }
    
    @Override
    public void initializeState(LiveExperimentSubSystem expSys) {
        super.initializeState(expSys);
        // Starting at 0 means the first tick treats both pumps as off.
        setValue(0.0);
    }
    
    /**
     * Returns null when there is no group or no accessory under the key; every caller must handle
     * null.
     */
    private ServerAccessoryBase<?, ?> queryFlowAcc(String flowKeyP) {
        // Get flow based on configured key
        Group group = getGroup();
        if(group == null)
            return null;
        ServerAccessoryBase<?, ?> acc = group.getAccessory(flowKeyP);
        controllAccessory(acc, true, true);
        return acc;
    }
    
    public String getInFlowKey() {
        return inFlowCfg.flowKey;
    }
    
    public String getOutFlowKey() {
        return outFlowCfg.flowKey;
    }

    // Returns not-null if must be switched off/on
    private Boolean configurePumpAcc(IServerAccessory flowAcc, FlowConfig cfg,
            boolean shouldBeOn) {
        if (flowAcc == null) {
            if (shouldBeOn) {
                if (cfg.hasReg) {
                    cfg.hasReg = false;
                    logger.warning(getSubSystem().path().toString() + ": no working accessory " + cfg.flowKey);
                    setTempError("No " + cfg.flowKey);
                    return true;
                }
            }else
                cfg.hasReg = true;
            return false;
        }
        if (!cfg.hasReg) {
            logger.info(getSubSystem().path().toString() + ": accessory is available " + cfg.flowKey);
            cfg.hasReg = true;            
        }
        return null;
    }
    
    /**
     * A sensor counts only if it is non-null, alive and passes wasMeasured. A NaN reading becomes
     * 255, and readings of 1000 or more drop 1000, so 1002 gives level 2. Any failure returns 255
     * and sets a temporary error on every tick.
     */
    private int configureSensAcc(LevelSensor sensAcc, LevelConfig cfg, int upTimeSec) {
        if (sensAcc != null 
                && sensAcc.isAlive() 
                && sensAcc.wasMeasured(upTimeSec, 12)) {
            if (!cfg.hasSens) {
                cfg.hasSens = true;
                logger.info(getSubSystem().getName() + ": level " + cfg.type + " is available");
            }
            double vv = sensAcc.getValue();
            int level = Double.isNaN(vv) ? 255 : (int) vv;
            if (level >= 1000) level -= 1000;
            return level;
        }
        
        // Sensor is not alive or value not updated for some time
        // Set error
        if (cfg.hasSens) {
            cfg.hasSens = false;
            logger.warning(getSubSystem().getName() + ": no working " + cfg.type + " sensor available");
        }
        setTempError("No " + cfg.type + " sensor");
        return 255;
    }
    
    private void setTempError(String err) {
        if (tempError == null)
            tempError = err;
    }

    /**
     * Returns whether the value or the error state changed this tick.
     */
    public Boolean doAction(int upTimeSec) {
        ProtoConfig config = getProtoConfig();
        double oldVal, newVal;
        oldVal = newVal = getValue();
        tempError = null;
        
        String phaseName = null;
        if ("named".equals(config.getPhaseTypeKey()))
            phaseName = (String) config.getValue();
        
        //читаем то что нам нужно живем с этим и определяем потом состояние ошибки
        ServerAccessoryBase<?, ?> inFlowReg = queryFlowAcc(inFlowCfg.flowKey);
        ServerAccessoryBase<?, ?> outFlowReg = queryFlowAcc(outFlowCfg.flowKey);
        
        LevelSensor vesselSensAcc = getSubSystem().getVesselSensor();
        int vesselLevel = configureSensAcc(vesselSensAcc, vesselCfg, upTimeSec);
        // Any level above 3, including the 255 returned on failure, stops both pumps and marks the
        // value NaN.
        if (vesselLevel > 3 /*MAX_SIGNAL_LEVEL*/) {
            // Sensor error
            newVal = Double.NaN;            
            switchOff(inFlowReg);
            switchOff(outFlowReg);
        }
                
        LevelSensor barrelSensAcc = getSubSystem().getBarrelSensor();
        int barrelLevel = configureSensAcc(barrelSensAcc, barrelCfg, upTimeSec);
        if (barrelLevel > 3 /*MAX_SIGNAL_LEVEL*/) {
            // Sensor error
            newVal = Double.NaN;
            switchOff(inFlowReg);
            switchOff(outFlowReg);
        }
        
        // Pump states from the previous value
        boolean inPumpOn = Value.valuesEqual(oldVal, 1.0, 0);
        boolean outPumpOn = Value.valuesEqual(oldVal, -1.0, 0);
        
        // A missing sensor counts as unstable, so the stable-only cases below leave the pumps as
        // they were.
        boolean isVesselLevelStable = vesselSensAcc != null && vesselSensAcc.isStable(upTimeSec * 10);
        boolean isBarrelLevelStable = barrelSensAcc != null && barrelSensAcc.isStable(upTimeSec * 10);
        
        // Pre-determine if turbidostat is running
        boolean isTurbidostatActive = false;
        // The turbidostat counts as active only if the phase is "slave", the feature is licensed,
        // the turbidostat is pumping and its inflow key starts with "switches".
        if ("slave".equals(phaseName) && Server.hasFeature(Feature.PLUG_TURBIDOSTAT)) {
            String key = AccessoryBase.buildKey("turbidostat", "od-reg");
            TurbidoReg turbidoReg = (TurbidoReg) getGroup().getAccessory(key);
            if (turbidoReg != null) {
                String tflowKey = turbidoReg.getInFlowReg();
                isTurbidostatActive = turbidoReg.isPumping()
                        && tflowKey != null && tflowKey.startsWith("switches");
            }
        }
        
        // Levels 0–2 act only on stable readings, so short fluctuations keep the previous pump
        // state. Level 3 acts at once. Level 255 matches no case.
        switch (vesselLevel) {
        case 0: // low level (below alarm) in vessel
            if (isVesselLevelStable) {
                logger.fine("Vessel level LOW (stable)");
                // At low level in the "high" phase, inflow stays off unless the turbidostat is
                // active.
                if ("high".equals(phaseName) && !isTurbidostatActive) {
                    // Do not switch on in high mode unless turbidostat is active
                    if ("high".equals(phaseName))
                        switchOff(inFlowReg);
                }else {
                    newVal = 1;
                    switchOn(inFlowReg);
                }
                switchOff(outFlowReg);
            }
            break;
        case 1: // normal level in vessel
            if (isVesselLevelStable) {
                if (isTurbidostatActive) {
                    // Enable inFlow and set IN pump on
                    logger.fine("Vessel level OK (turbidostat)");
                    switchOff(outFlowReg);
                    switchOn(inFlowReg);
                    newVal = 1;
                }else {
                    logger.fine("Vessel level OK (stable)");
                    switchOff(inFlowReg);
                    switchOff(outFlowReg);
                    newVal = 0;
                }
            }
            break;
        case 2: // high level in vessel
            if (isVesselLevelStable) {
                logger.fine("Vessel level HIGH (stable)");
                newVal = -1;
                switchOff(inFlowReg);
                switchOn(outFlowReg);
            }
            break;
        case 3: // critical level in vessel (maximum level)
            logger.info("Vessel level critical (any)");
            newVal = -1;
            switchOff(inFlowReg);
            switchOn(outFlowReg);
            break;
        }

        // This runs after the vessel switch so that an empty or failed barrel overrides any inflow
        // switchOn made above.
        if (isBarrelLevelStable) {
            if (barrelLevel == 0) {
                // low/empty level in barrel
                String msg = ("No medium in barrel");
                setTempError(msg);
                if (!barrelWarn) {
                    // Send alert to user
                    barrelWarn = true;
                    logger.warning(getSubSystem().getName() + ": " + msg);
                    String message = getDevice().createEmailString() + msg;
                    Server.getWatchDog().notifyUser("experiment", WatchDogEventType.SEVERE, message);
                }
                switchOff(inFlowReg);
            }else if (barrelLevel != 255)
                barrelWarn = false;
            else
                switchOff(inFlowReg); // For case when pump stays ON
        }
        
        // Availability is checked against the pump states from the previous tick, not the states
        // just set.
        configurePumpAcc(inFlowReg, inFlowCfg, inPumpOn);
        configurePumpAcc(outFlowReg, outFlowCfg, outPumpOn);

        // Any error this tick, from a sensor, a pump or the barrel, reports the value as NaN.
        if (tempError != null)
            newVal = Double.NaN;
        boolean errorChanged = setError(tempError);
        // An update is pushed when an error was newly set or changed, when the value differs, or
        // when a reset was requested. The reset flag is cleared only after the update.
        boolean changed = (hasError() && errorChanged)
                || !Value.valuesEqual(newVal, oldVal, 0)
                || needReset();
        if (changed) {
            setValue(newVal);
            handleAccessoryChange(true, oldVal);
            needReset(false);
        }

        logger.fine("Flow regulation will occur");
        // Pumps act only after their running configs are set, so they apply this tick's ON or OFF
        // at once.
        if (inFlowReg != null)
            inFlowReg.doActionWrapper(upTimeSec);
        if (outFlowReg != null)
            outFlowReg.doActionWrapper(upTimeSec);
        logger.fine("Flow regulation done");
        
        return changed;
    }
    
    private void switchOff(ServerAccessoryBase<?, ?> flowReg) {
        if (flowReg != null)
            flowReg.setRunningProtoConfig(ProtoConfig.OFF);
    }
    
    private void switchOn(ServerAccessoryBase<?, ?> flowReg) {
        if (flowReg != null)
            flowReg.setRunningProtoConfig(ProtoConfig.ON);
    }

    /**
     * The value comes from doAction rather than from device messages, so every message is accepted
     * without change.
     */
    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        return true;
    }
    
    public void handleValueUpdate(int timeTenths) { }
}
