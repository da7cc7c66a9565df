// Stand-in for the host's psi.bioreactor.server.accessories.ServerAccessoryBase: a server accessory, a core model
// (B) on a sub-system (S). Each tick it acts (doAction) with its current ProtoConfig when its period is due; the
// instrument's answers come back through handleAccessoryResponse; value changes go to the clients (op "value" on
// the accessory's key). It keeps its calibrations, its measurement history and the control by other accessories.
package psi.bioreactor.server.accessories;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.calibration.Calibrator;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;
import psi.bioreactor.server.live.Group;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public abstract class ServerAccessoryBase<B extends AccessoryBase, S extends DeviceSubSystem> implements IServerAccessory, PacketSerializable {

    private static final Logger logger = Logger.getLogger(ServerAccessoryBase.class.getName());

    private final B base;
    private final S sys;
    private final Map<String, Calibrator> calibs = new ConcurrentHashMap<>();
    private final Deque<Double> history = new ArrayDeque<>();
    private volatile ProtoConfig runningConfig, suspendConfig, userConfig;
    private volatile boolean suspended, needReset;
    private Pattern suspendPattern;
    private int reportingPeriod = -1, lastActionSec = -1, lastMeasuredSec = -1, warnings;

    protected ServerAccessoryBase(B base, S sys) {
        this.base = base;
        this.sys = sys;
    }

    /** The parameters of a command or answer from offset on, as numbers. */
    public static double[] buildCalibrationConsts(Command cmd, int offset) {
        double[] c = new double[Math.max(0, cmd.params().length - offset)];
        for (int i = 0; i < c.length; i++)
            c[i] = cmd.getDoubleParam(offset + i);
        return c;
    }

    public B getBase() {
        return base;
    }

    protected S getSubSystem() {
        return sys;
    }

    @Override
    public Device<?, ?> getDevice() {
        return sys == null ? null : sys.getDevice();
    }

    protected Group getGroup() {
        return getDevice() == null ? null : getDevice().getGroup();
    }

    @Override
    /** The full key: the base's sub-system key (or, where the base has none, its sub-system's) and its own key. */
    public String getKey() {
        String key = base.getKey(), sysKey = base.getSysKey() != null ? base.getSysKey() : sys == null ? null : sys.getKey();
        return sysKey == null || key.startsWith(sysKey + ".") ? key : AccessoryBase.buildKey(sysKey, key);
    }

    @Override
    public String getName() {
        return base.getName();
    }

    public String getUnit() {
        return base.getUnit();
    }

    @Override
    public Color getGraphColor() {
        return base.getGraphColor();
    }

    public ParBase serialize() {
        if (base instanceof PacketSerializable)
            return ((PacketSerializable) base).serialize();
        ParMap.Builder b = new ParMap.Builder();
        b.put("key", getKey());
        b.put("name", getName());
        b.put("unit", getUnit());
        b.put("value", getValue());
        b.put("min", getMin());
        b.put("max", getMax());
        b.put("error", base.getError());
        return b.getMap();
    }

    @Override
    public void deserialize(ParBase par) throws java.io.IOException {
        if (base instanceof PacketSerializable)
            ((PacketSerializable) base).deserialize(par);
        else
            base.getScalar().deserialize(par);
    }

    // ---- value and state --------------------------------------------------------------------------------------

    @Override
    public double getValue() {
        return base.getValue();
    }

    public void setValue(double value) {
        base.setValue(value);
    }

    public double getMax() {
        return base.getMax();
    }

    public void setMax(double max) {
        base.setMax(max);
    }

    public double getMin() {
        return base.getMin();
    }

    /** Sets (null clears) the error; true when it changed. */
    public boolean setError(String error) {
        boolean changed = !Objects.equals(base.getError(), error);
        base.setError(error);
        return changed;
    }

    @Override
    public boolean hasError() {
        return base.getError() != null;
    }

    @Override
    public boolean isAlive() {
        return getDevice() == null || getDevice().isAlive();
    }

    @Override
    public boolean wasMeasured(int upTimeSec, int maxAgeSec) {
        return lastMeasuredSec >= 0 && upTimeSec - lastMeasuredSec <= maxAgeSec;
    }

    /** The average of the last measures, the newest weighing 1, each older one weight times the next. */
    @Override
    public synchronized double getWeightedAvgValue(int measures, double weight) {
        double sum = 0, w = 1, ws = 0;
        Iterator<Double> it = history.descendingIterator();
        for (int i = 0; i < Math.max(1, measures) && it.hasNext(); i++, w *= weight) {
            sum += w * it.next();
            ws += w;
        }
        return ws == 0 ? Double.NaN : sum / ws;
    }

    private static int now() {
        return Server.getInstance().getUpTimeSec();
    }

    public void handleAccessoryChange(boolean changed, double oldValue) {
        if (changed || !Value.valuesEqual(oldValue, getValue(), 9))
            updateAccessoryValue();
    }

    public void handleAccessoryResponse(DeviceIncomingMessage answer) {
        double old = getValue();
        if (answer.isError()) {
            if (setError(CommandDefs.getError((Command) answer)))
                updateAccessoryValue();
            return;
        }
        if (handleValueChanged(answer, now() * 10))
            setError(null);
        synchronized (this) {
            lastMeasuredSec = now();
            if (!Double.isNaN(getValue())) {
                history.add(getValue());
                if (history.size() > 1000)
                    history.removeFirst();
            }
        }
        handleAccessoryChange(true, old);
    }

    public void copyLastTimes(ServerAccessoryBase<?, ?> source) {
        lastMeasuredSec = source.lastMeasuredSec;
        lastActionSec = source.lastActionSec;
    }

    /** Tells the clients the current value (or error). */
    public void updateAccessoryValue() {
        Device<?, ?> dev = getDevice();
        if (dev != null) {
            Object v = hasError() ? base.getError() : (Object) getValue();
            Server.getInstance().getLink().toClient(null, dev.getKey(), getKey(), hasError() ? "#value" : "value", v);
        }
    }

    protected void notifyAccChangedToClients() {
        Device<?, ?> dev = getDevice();
        if (dev != null && sys != null)
            Server.getInstance().getLink().toClient(null, dev.getKey(), sys.getKey(), "acc-changed", getKey(), serialize());
    }

    public void decWarning() {
        warnings = Math.max(0, warnings - 1);
    }

    protected void incWarning() {
        warnings++;
    }

    // ---- protocol control -------------------------------------------------------------------------------------

    /** Suspended: the suspend setting (default off); else the running one (user's or protocol's), else the value of
     * the accessory's default phase (its first phase type), else empty. */
    protected ProtoConfig getProtoConfig() {
        if (suspended)
            return suspendConfig != null ? suspendConfig : ProtoConfig.OFF;
        ProtoConfig c = runningConfig;
        AbstractPhase<?>[] t = c == null ? base.supportedPhaseTypes() : null;
        if (t == null || t.length == 0)
            return c == null ? ProtoConfig.EMPTY : c;
        return ProtoConfig.build(false, t[0].getKey(), t[0].getValue(null, base, 0, 0), -1);
    }

    public Object getProtoConfigValue() {
        return getProtoConfig().getValue();
    }

    /** The running setting (empty when there is none). */
    public ProtoConfig getRunningProtoConfig() {
        ProtoConfig c = runningConfig;
        return c == null ? ProtoConfig.EMPTY : c;
    }

    public void setRunningProtoConfig(ProtoConfig config) {
        setRunningProtoConfig(config, getControlledBy());
    }

    public void setRunningProtoConfig(ProtoConfig config, String controlledBy) {
        runningConfig = config;
        if (config == null)
            userConfig = null;
        if (controlledBy != null)
            base.setControlledBy(controlledBy, true);
    }

    /** Each tick the user's value (set-value) is the running setting again, unless another accessory drives this one. */
    public void applyUserConfig() {
        ProtoConfig c = userConfig;
        if (c != null && getControlledBy() == null)
            runningConfig = c;
    }

    protected void setSuspendProtoConfig(ProtoConfig config) {
        suspendConfig = config;
    }

    public String getControlledBy() {
        return base.getControlledBy();
    }

    public void setControlledBy(String controllerKey, boolean b) {
        base.setControlledBy(controllerKey, b);
        notifyAccChangedToClients();
    }

    public void setControlledBy(String controllerKey, boolean b1, boolean b2) {
        setControlledBy(controllerKey, b1);
    }

    protected void controllAccessory(ServerAccessoryBase<?, ?> acc, boolean b1, boolean b2) {
        if (acc != null && !getKey().equals(acc.getControlledBy()))
            acc.setControlledBy(getKey(), true);
    }

    protected void releaseAccessory(ServerAccessoryBase<?, ?> acc, boolean b1, boolean b2) {
        if (acc != null && getKey().equals(acc.getControlledBy()))
            acc.setControlledBy(null, false);
    }

    public boolean needReset() {
        return needReset;
    }

    public void needReset(boolean value) {
        needReset = value;
    }

    private int effectivePeriod() {
        if (reportingPeriod >= 0)
            return reportingPeriod;
        return getInitialReportingPeriod();
    }

    /** Acts when the device is alive and the accessory's period is due (the first tick always). */
    public void doActionWrapper(int upTimeSec) {
        if (!isAlive())
            return;
        handleValueUpdate(upTimeSec * 10);
        Group g = getGroup();
        int expSec = g == null ? upTimeSec : g.getExperimentSys().getDurationSec();
        if (!computeCanMeasure(false, expSec, upTimeSec, effectivePeriod()))
            return;
        lastActionSec = upTimeSec;
        doAction(upTimeSec);
        needReset = false;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void suspend(int upTimeSec, boolean b) {
        suspended = true;
        doAction(upTimeSec);
    }

    public void resume(int upTimeSec, boolean b) {
        suspended = false;
        needReset = true;
        doAction(upTimeSec);
    }

    protected void readSuspendPattern() {
        String p = readAccessoryProperty("suspendPattern", null);
        suspendPattern = p != null ? Pattern.compile(p) : getDefaultSuspendPattern();
    }

    protected Pattern getDefaultSuspendPattern() {
        return AccessoryBase.buildPattern(".*lights.*", ".*");
    }

    public Pattern getSuspendPattern() {
        return suspendPattern != null ? suspendPattern : getDefaultSuspendPattern();
    }

    @Override
    public int getSuspendTimeout() {
        return 1;
    }

    // ---- reporting --------------------------------------------------------------------------------------------

    /** -1: the accessory's own period; 0: every tick; else that many seconds. */
    public int getReportingPeriod() {
        return reportingPeriod;
    }

    public void setReportingPeriod(int period) {
        reportingPeriod = period;
    }

    protected void setRecordingPeriod(int period) {
    }

    public int getLastRecordingTime() {
        return lastMeasuredSec;
    }

    /** Sensors act at their recording period, everything else every tick. */
    public int getInitialReportingPeriod() {
        EAccessoryType t = base.getType();
        return t == EAccessoryType.SENSOR || t == EAccessoryType.EXTRA_SENSOR ? base.getInitialRecordingActionPeriodSec() : 0;
    }

    // ---- commands ---------------------------------------------------------------------------------------------

    protected void sendActionCommand(Object id, Object... args) {
        sys.sendCommand(id, args);
    }

    protected void sendIgnoredCommand(Object id, Object... args) {
        PropertyMap ctx = new PropertyMap();
        ctx.put("_ignore_", true);
        sendActionCommandCtx(id, ctx, args);
    }

    protected void sendActionCommandCtx(Object id, PropertyMap ctx, Object... args) {
        sys.sendCommandCtx(ctx, id, args);
    }

    protected void sendSetCalibConstsCommand(Object connId, Object cmdId, Object... args) {
        sys.sendClientCommand(connId, cmdId, args);
    }

    protected void sendSetCalibConstsCommand(Object connId, ServerAccessoryCalibration calib) {
    }

    protected void sendPacketToAll(String operation, Object... params) {
        Device<?, ?> dev = getDevice();
        if (dev != null)
            Server.getInstance().getLink().toClient(null, dev.getKey(), getKey(), operation, params);
    }

    // ---- configuration ----------------------------------------------------------------------------------------

    protected int readAccessoryIntProperty(String key, int def) {
        Device<?, ?> dev = getDevice();
        return dev == null ? def : ConfigSession.getInstance().getDeviceAccessoryIntProperty(dev, getKey(), key, def);
    }

    protected String readAccessoryProperty(String key, String def) {
        Device<?, ?> dev = getDevice();
        return dev == null ? def : ConfigSession.getInstance().getDeviceAccessoryProperty(dev, getKey(), key, def);
    }

    public AccessoryConfig buildUConfig() {
        return new AccessoryConfig();
    }

    public void applyUConfig(AccessoryConfig accConfig) {
    }

    /** A client's packet addressed to this accessory: set-value (number, "on", "off" or null), get-/set-uconfig. */
    public void receivePacket(Object connId, String op, ParBase par) {
        switch (op) {
            case "set-value":
                ProtoConfig c = par == null || par.isNull() ? null : par.isNumber() ? new ProtoConfig(par.getDouble())
                        : "on".equals(par.getString()) ? ProtoConfig.ON : ProtoConfig.OFF;
                setRunningProtoConfig(userConfig = c);
                break;
            case "set-uconfig":
                AccessoryConfig cfg = buildUConfig();
                cfg.deserialize(par);
                applyUConfig(cfg);
                // fall through
            case "get-uconfig":
                Server.getInstance().getLink().toClient(connId, getDevice().getKey(), getKey(), "uconfig", buildUConfig());
                break;
            default:
                Server.getInstance().getLink().toClient(connId, getDevice().getKey(), getKey(), "#" + op, "Unknown operation");
        }
    }

    // ---- calibration ------------------------------------------------------------------------------------------

    public boolean isRawMeasure() {
        return base.isRawMeasure();
    }

    public Calibrator getCurrentCalib(String calibType) {
        return calibs.get(calibType);
    }

    /** The instrument reported (or took) calibration constants of that type. */
    public void hwCalibrationChanged(String calibType, double[] consts) {
        calibs.put(calibType, createCalibrator(calibType, consts));
        handleHwCalibrationChanged(calibType);
    }

    protected ECalibFunction getCalibFunction(String calibType) {
        return base.getCalibFunction(calibType);
    }

    protected double calibrateRawValue(double raw) {
        Calibrator c = calibs.get("std");
        return c == null ? raw : c.calibrate(raw);
    }

    protected Calibrator createCalibrator(String calibType, double[] hwFuncConsts) {
        return new Calibrator(getCalibFunction(calibType), hwFuncConsts, true);
    }

    public void handleHwCalibrationChanged(String calibType) {
    }

    public boolean isHwCalibrated(String calibType) {
        return calibs.containsKey(calibType);
    }

    protected void restoreHwBackupLog() {
        logger.info(getKey() + ": restoring settings on the instrument");
    }

    public ServerAccessoryCalibration createCalibration(String calibType) {
        return new ServerAccessoryCalibration(this, calibType);
    }

    public void applyCalibration(Object connId, ServerAccessoryCalibration calib) {
        sendSetCalibConstsCommand(connId, calib);
    }

    public void sendCalibAction(Object connId, ParBase par) {
    }

    public void restoreHwBackup(String target) {
    }

    // ---- overridden by the plug-in ----------------------------------------------------------------------------

    public abstract boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths);

    public Boolean doAction(int upTimeSec) {
        return null;
    }

    public void handleValueUpdate(int timeTenths) {
    }

    public void initializeState(LiveExperimentSubSystem expSys) {
        lastActionSec = -1;
    }

    public boolean canDisclose() {
        return true;
    }

    /** Due when "now", or when the period (negative: never) has passed since the last action. */
    public boolean computeCanMeasure(boolean now, int expTimeSec, int updateTimeSec, int effectivePeriodSec) {
        return now || effectivePeriodSec >= 0 && (lastActionSec < 0 || updateTimeSec - lastActionSec >= effectivePeriodSec);
    }

    public void setErrorStateChecker(ErrorStateChecker checker) {
    }

    @Override
    public String toString() {
        return getKey();
    }
}
