// Stand-in for the host's psi.bioreactor.server.live.DeviceSubSystem: one functional block of a device. It sends
// its commands through the device, routes the device's answers by command id to its answer handlers, owns
// accessories, takes the clients' packets (master handler) and runs the host's part of calibrations.
package psi.bioreactor.server.live;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public abstract class DeviceSubSystem {

    private static final Logger logger = Logger.getLogger(DeviceSubSystem.class.getName());

    /** A handler of the answers (and events) with one command id. */
    public abstract static class AnswerHandler<T> {
        public abstract void handle(T answer);
    }

    protected final Init init;
    protected boolean isDeviceSpecific;
    volatile boolean started;

    private final String key;
    private final Device<?, ?> device;
    private final Map<Short, List<AnswerHandler<Command>>> handlers = new ConcurrentHashMap<>();
    private final List<ServerAccessoryBase<?, ?>> accessories = new CopyOnWriteArrayList<>();
    private MasterPacketOperationHandler masterHandler;

    protected DeviceSubSystem(String key, Device<?, ?> device) {
        this.key = key;
        this.device = device;
        init = new Init(device::checkReady);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return key;
    }

    public Device<?, ?> getDevice() {
        return device;
    }

    protected Group getGroup() {
        return device.getGroup();
    }

    public String path() {
        return device.getKey() + "/" + key;
    }

    public String getAccessoryNameSuffix() {
        return "";
    }

    // ---- commands -------------------------------------------------------------------------------------------

    public void sendInitCommand(Object id, Object... args) {
        device.send(init, null, id, args);
    }

    public void sendCommand(Object id, Object... args) {
        device.send(null, null, id, args);
    }

    public void sendClientCommand(Object connId, Object id, Object... args) {
        device.send(null, connId, id, args);
    }

    /** Sends a command whose context carries the given values (e.g. "_ignore_": its answer is not handled). */
    public void sendCommandCtx(psi.bioreactor.core.scripting.PropertyMap ctx, Object id, Object... args) {
        device.sendCtx(ctx, id, args);
    }

    // ---- packets ----------------------------------------------------------------------------------------------

    protected void sendPacket(Object connId, String operation, Object... params) {
        Server.getInstance().getLink().toClient(connId, device.getKey(), key, operation, params);
    }

    protected void sendPacketToAll(String operation, Object... params) {
        sendPacket(null, operation, params);
    }

    protected void setMasterHandler(MasterPacketOperationHandler handler) {
        masterHandler = handler;
    }

    /** A client's packet addressed to this sub-system. */
    void receivePacket(Object connId, String op, ParBase par, boolean isError) {
        try {
            if (masterHandler != null)
                masterHandler.handlePacket(connId, op, par, isError);
        } catch (Exception e) {
            logger.log(Level.SEVERE, path() + ": " + op, e);
            sendPacket(connId, "#" + op, String.valueOf(e.getMessage()));
        }
    }

    // ---- answers ----------------------------------------------------------------------------------------------

    protected void addAnswerHandler(Short id, AnswerHandler<Command> handler) {
        if (id != null)
            handlers.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public boolean containsHandler(Short id) {
        return id != null && handlers.containsKey(id);
    }

    public void handleAnswer(Short id, Command cmd, Command answer) {
        if (cmd != null && cmd.hasContext() && cmd.context().getBool("_ignore_"))
            return;
        for (AnswerHandler<Command> h : handlers.getOrDefault(id, List.of()))
            h.handle(answer);
    }

    // ---- accessories ------------------------------------------------------------------------------------------

    List<ServerAccessoryBase<?, ?>> accessoryList() {
        return accessories;
    }

    protected void addAccessory(ServerAccessoryBase<?, ?> acc) {
        if (!accessories.contains(acc))
            accessories.add(acc);
    }

    protected void addAccessory(ServerAccessoryBase<?, ?> acc, boolean b) {
        addAccessory(acc);
    }

    protected void addAccessory(Object connId, ServerAccessoryBase<?, ?> acc) {
        addAccessory(acc);
        notifyAccessoryAdded(acc);
    }

    protected void addAllAccessories(Collection<? extends ServerAccessoryBase<?, ?>> accs) {
        for (ServerAccessoryBase<?, ?> acc : accs)
            addAccessory(acc);
    }

    protected void removeAccessory(ServerAccessoryBase<?, ?> acc) {
        accessories.remove(acc);
    }

    protected void removeAccessory(Object connId, ServerAccessoryBase<?, ?> acc) {
        removeAccessory(acc);
        notifyAccessoryRemoved(acc);
    }

    protected boolean hasAccessory(String accKey) {
        return getAccessory(accKey) != null;
    }

    protected ServerAccessoryBase<?, ?> getAccessory(String accKey) {
        for (ServerAccessoryBase<?, ?> acc : accessories)
            if (acc.getKey().equals(accKey))
                return acc;
        return null;
    }

    protected Iterable<? extends IServerAccessory> accessories() {
        return accessories;
    }

    protected void notifyAccessoryAdded(ServerAccessoryBase<?, ?> acc) {
        if (device.isReady() && getGroup() != null)
            acc.initializeState(getGroup().getExperimentSys());
        sendPacketToAll("acc-add", acc.getKey(), acc.serialize());
    }

    protected void notifyAccessoryRemoved(ServerAccessoryBase<?, ?> acc) {
        sendPacketToAll("acc-remove", acc.getKey());
    }

    protected void setSuppresHistory(boolean suppress) {
    }

    /** A manual change on the instrument: the accessory leaves the protocol's control. */
    protected void userProtoOverride(ServerAccessoryBase<?, ?> acc) {
        acc.setRunningProtoConfig(null);
    }

    protected void addExperimentEvent(WatchDogEventType type, String message) {
        device.addExperimentEvent(type, message);
    }

    protected void addExperimentEvent(Object connId, WatchDogEventType type, String message) {
        device.addExperimentEvent(type, message);
    }

    // ---- calibration ------------------------------------------------------------------------------------------
    // Packets: calib-get [accKey, type]; calib-set [accKey, type, [[x, y], ...]]; calib-action [accKey, value] (the
    // accessory gets the value).

    private ServerAccessoryBase<?, ?> calibAcc(ParBase par) {
        ServerAccessoryBase<?, ?> acc = getAccessory(par.getItem(0).getString());
        if (acc == null)
            throw new IllegalArgumentException("No such accessory " + par.getItem(0).getString());
        return acc;
    }

    protected void handleCalibSet(Object connId, ParBase par) {
        ServerAccessoryBase<?, ?> acc = calibAcc(par);
        ServerAccessoryCalibration calib = acc.createCalibration(par.getItem(1).getString());
        for (ParBase p : par.getItem(2).getArray())
            calib.addPoint(p.getItem(0).getDouble(), p.getItem(1).getDouble());
        acc.applyCalibration(connId, calib);
    }

    protected void handleCalibAction(Object connId, ParBase par) {
        ParBase[] a = par.getArray();
        calibAcc(par).sendCalibAction(connId, a.length > 1 ? a[1] : null);
    }

    protected void handleCalibGet(Object connId, ParBase par) {
        ServerAccessoryBase<?, ?> acc = calibAcc(par);
        String type = par.getItem(1).getString();
        var c = acc.getCurrentCalib(type);
        sendPacket(connId, "calib-get", acc.getKey(), type, c == null ? null : c.funcConsts());
    }

    protected double[] handleHwGetCalibration(ServerAccessoryBase<?, ?> acc, String calibType, Command answer, int offset) {
        if (answer.isError())
            return null;
        double[] consts = ServerAccessoryBase.buildCalibrationConsts(answer, offset);
        acc.hwCalibrationChanged(calibType, consts);
        return consts;
    }

    protected void handleHwSetCalibration(ServerAccessoryBase<?, ?> acc, String calibType, Command cmd, Command answer,
            int offset) {
        Object client = cmd.getClientConnId();
        if (answer.isError()) {
            sendPacket(client, "#calib-set", acc.getKey(), calibType, answer.getError());
            return;
        }
        double[] consts = offset < 0 ? null : ServerAccessoryBase.buildCalibrationConsts(cmd, offset);
        if (consts != null) {
            acc.hwCalibrationChanged(calibType, consts);
            consts = acc.getCurrentCalib(calibType).funcConsts(); // the clients take them lowest order first
        }
        sendPacket(client, "calib-set", acc.getKey(), calibType, consts);
    }

    // ---- life cycle -------------------------------------------------------------------------------------------

    public void startup() throws ModuleException {
    }

    public void initializeState() {
    }

    public abstract void initAnswerHandlers();

    protected abstract void registerAccessories();

    public void createHwBackup() {
    }

    public void restoreHwBackup(String target) {
        for (ServerAccessoryBase<?, ?> acc : accessories)
            acc.restoreHwBackup(target);
    }

    public void detectAccessories(long nowMs) {
    }

    public void deviceConnected() {
    }

    public void setProtoOverride(boolean protoOverride) {
    }

    public void doAction(int upTimeSec) {
    }

    /** Each tick, once the accessories have their settings and before they act. */
    public void checkProtocol(int upTimeSec) {
    }

    public void deviceInitialized() {
    }

    public void setInCalibration(ServerAccessoryBase<?, ?> acc, boolean in) {
    }
}
