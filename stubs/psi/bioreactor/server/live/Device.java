// Stand-in for the host's psi.bioreactor.server.live.Device: a connected, identified device. It owns its
// sub-systems and their accessories, sends commands through its dispatcher, takes the clients' packets, and becomes
// ready (initialized(), accessories registered, clients told) once its own and its sub-systems' init answers are in.
package psi.bioreactor.server.live;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.DispatcherBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.firmware.FwDevices;

public abstract class Device<I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> {

    private static final Logger logger = Logger.getLogger(Device.class.getName());

    /** The sub-systems: iterable, and started together. */
    public class SubSystems implements Iterable<DeviceSubSystem> {
        private final List<DeviceSubSystem> list = new CopyOnWriteArrayList<>();

        @Override
        public Iterator<DeviceSubSystem> iterator() {
            return list.iterator();
        }

        public void startup() throws ModuleException {
            for (DeviceSubSystem sys : list) {
                if (!sys.started) {
                    sys.initAnswerHandlers();
                    sys.startup();
                    sys.started = true;
                }
            }
            checkReady();
        }
    }

    protected DeviceListSubSystem deviceListSys;
    protected String serNo;
    protected final Init init = new Init(this::checkReady);
    protected final SubSystems subSystems = new SubSystems();
    protected DispatcherBase<I, O> hwDispatcher;

    private final DeviceInfo info;
    private final String key;
    private final PropertyMap properties = new PropertyMap();
    private Group group;
    private volatile boolean started, initDone, ready, alive, protoOverride;
    private MessageListener<I> hwListener;

    protected Device(DeviceInfo info, DeviceListSubSystem devSys) {
        this.info = info;
        this.deviceListSys = devSys;
        this.key = devSys.keyOf(info.getConnId());
    }

    public String getType() {
        return info.getType();
    }

    public String getKey() {
        return key;
    }

    public int getId() {
        return info.getId();
    }

    public String getName() {
        return info.name;
    }

    protected String getSn() {
        return serNo;
    }

    protected DeviceInfo getInfo() {
        return info;
    }

    public Object getConnId() {
        return info.getConnId();
    }

    public Transport getTransport() {
        return hwDispatcher.getTransport();
    }

    public PropertyMap getProperties() {
        return properties;
    }

    protected void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Server getServer() {
        return Server.getInstance();
    }

    public Group getGroup() {
        return group;
    }

    public String createEmailString() {
        return "Device \"" + getName() + "\" #" + getId() + " (" + getType() + "): ";
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isProtoOverride() {
        return protoOverride;
    }

    /** The user takes over from the running protocol (true) or gives control back (false). */
    public void setProtoOverride(boolean protoOverride) {
        this.protoOverride = protoOverride;
        for (DeviceSubSystem sys : subSystems)
            sys.setProtoOverride(protoOverride);
    }

    public Collection<ServerAccessoryBase<?, ?>> accessories() {
        List<ServerAccessoryBase<?, ?>> all = new ArrayList<>();
        for (DeviceSubSystem sys : subSystems)
            all.addAll(sys.accessoryList());
        return all;
    }

    // ---- commands -------------------------------------------------------------------------------------------

    protected abstract O createCommand(Object id, Object... args) throws Exception;

    /** Builds and sends a command; owner counts its answer as an init answer; clientConnId gets the answer too. */
    void send(Init owner, Object clientConnId, Object id, Object... args) {
        if (hwDispatcher == null) {
            logger.warning(key + ": not connected, dropped command " + id);
            return;
        }
        O cmd;
        try {
            cmd = createCommand(id, args);
        } catch (Exception e) {
            logger.log(Level.SEVERE, key + ": cannot build command " + id, e);
            return;
        }
        if (owner != null)
            owner.mark(cmd);
        if (clientConnId != null)
            ((Command) cmd).setClientConnId(clientConnId);
        hwDispatcher.send(cmd);
    }

    /** Sends a command whose context carries the given values. */
    void sendCtx(PropertyMap ctx, Object id, Object... args) {
        try {
            O cmd = createCommand(id, args);
            cmd.context().putAll(ctx);
            hwDispatcher.send(cmd);
        } catch (Exception e) {
            logger.log(Level.SEVERE, key + ": cannot build command " + id, e);
        }
    }

    protected void sendCommand(Object id, Object... args) {
        send(null, null, id, args);
    }

    protected void sendInitCommand(Object id, Object... args) {
        send(init, null, id, args);
    }

    @SuppressWarnings("unchecked")
    protected O sendCommandSync(Object id, Object... args) throws MessageException, InterruptedException {
        O cmd;
        try {
            cmd = createCommand(id, args);
        } catch (Exception e) {
            throw new MessageException(e);
        }
        return (O) hwDispatcher.sendSync(cmd);
    }

    public void sendPacket(Object connId, String operation, Object... params) {
        Server.getInstance().getLink().toClient(connId, key, null, operation, params);
    }

    protected void sendPacketToAll(String operation, Object... params) {
        sendPacket(null, operation, params);
    }

    protected void addExperimentEvent(WatchDogEventType type, String message) {
        if (group != null)
            group.getExperimentSys().addEvent(type, message);
        else
            logger.info(key + ": " + type + ": " + message);
    }

    protected void handleInitialization(O cmd) {
        Init.answered(cmd);
    }

    protected boolean handleHwAnswer(Object id, O cmd, I answer) {
        return false;
    }

    @SuppressWarnings("unchecked")
    public void setHwDispatcher(DispatcherBase<?, ?> dispatcher) {
        hwDispatcher = (DispatcherBase<I, O>) dispatcher;
    }

    // ---- sub-systems and life cycle ---------------------------------------------------------------------------

    protected void addSubSystem(DeviceSubSystem sys) {
        subSystems.list.add(sys);
    }

    protected <T extends DeviceSubSystem> List<T> getSubSystems(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (DeviceSubSystem sys : subSystems)
            if (type.isInstance(sys))
                found.add(type.cast(sys));
        return found;
    }

    protected void createImplicitGroup() {
        if (group == null)
            group = deviceListSys.createGroup(this);
    }

    protected void startSubSystems() throws ModuleException {
        subSystems.startup();
    }

    protected void createFwInfos() {
    }

    protected void sendInitCommands() throws ModuleException {
    }

    protected abstract void initSubSystems();

    protected void initialized() {
    }

    protected MessageListener<I> createHwMessageListener() throws MessageException {
        return null;
    }

    /** Connects the device to its dispatcher (a name not known yet comes from the config) and starts it. */
    void connect(DispatcherBase<?, ?> dispatcher) throws MessageException, ModuleException {
        if (info.name == null)
            info.name = ConfigSession.getInstance().getDeviceProperty(this, "name", null);
        setHwDispatcher(dispatcher);
        MessageListener<I> l = createHwMessageListener();
        if (l != null) {
            hwListener = new MessageListener<I>() {
                @Override
                public boolean interested(I m) {
                    return l.interested(m);
                }

                @Override
                public void receivedMessage(I m) {
                    l.receivedMessage(m);
                    Init.answered(m.getPeer());
                }
            };
            hwDispatcher.addMessageListener(hwListener);
        }
        alive = true;
        startup();
    }

    public void startup() throws ModuleException {
        init.reset(1);
        createFwInfos();
        initSubSystems();
        started = true;
        sendInitCommands();
        init.addInit();
    }

    public void shutdown() {
        alive = false;
        if (hwListener != null)
            hwDispatcher.removeMessageListener(hwListener);
        if (group != null)
            group.remove(this);
    }

    void checkReady() {
        synchronized (this) {
            if (initDone || !started || !init.isReady())
                return;
            for (DeviceSubSystem sys : subSystems)
                if (!sys.started || !sys.init.isReady())
                    return;
            initDone = true;
        }
        initialized();
        createImplicitGroup();
        for (DeviceSubSystem sys : subSystems)
            sys.registerAccessories();
        for (DeviceSubSystem sys : subSystems)
            sys.deviceInitialized();
        for (ServerAccessoryBase<?, ?> acc : accessories())
            acc.initializeState(group.getExperimentSys());
        ready = true;
        updateFwVersion(getServer().getFwUpgradeChecker().check());
        deviceListSys.deviceReady(this);
    }

    /** Runs each second: the device, its sub-systems, then its accessories (a failing one is logged). */
    public void tick(int upTimeSec) {
        if (!ready || !alive)
            return;
        List<Runnable> actions = new ArrayList<>();
        actions.add(() -> { // the experiment's part: the settings afresh, checked by the sub-systems
            accessories().forEach(ServerAccessoryBase::applyUserConfig);
            for (DeviceSubSystem sys : subSystems)
                sys.checkProtocol(upTimeSec);
        });
        actions.add(() -> doAction(upTimeSec));
        for (DeviceSubSystem sys : subSystems) {
            actions.add(() -> sys.detectAccessories(upTimeSec * 1000L)); // looks for accessories again, on the up-time clock
            actions.add(() -> sys.doAction(upTimeSec));
        }
        for (ServerAccessoryBase<?, ?> acc : accessories())
            actions.add(() -> acc.doActionWrapper(upTimeSec));
        for (Runnable r : actions) {
            try {
                r.run();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, key + ": tick", e);
            }
        }
    }

    public void doAction(int upTimeSec) {
    }

    // ---- client packets ---------------------------------------------------------------------------------------

    /** A client's packet: target null is the device, else a sub-system, an accessory or "experiment". */
    public void receivePacket(Object connId, String target, String op, ParBase par, boolean isError) {
        if (target == null) {
            receivePacket(connId, op, par, isError);
            return;
        }
        for (DeviceSubSystem sys : subSystems)
            if (sys.getKey().equals(target)) {
                sys.receivePacket(connId, op, par, isError);
                return;
            }
        for (ServerAccessoryBase<?, ?> acc : accessories())
            if (acc.getKey().equals(target)) {
                acc.receivePacket(connId, op, par);
                return;
            }
        if ("experiment".equals(target) && group != null)
            group.getExperimentSys().receivePacket(connId, op, par);
        else
            sendPacket(connId, "#" + op, "No such target " + target);
    }

    /** A packet from a client addressed to the device itself. */
    public void receivePacket(Object connId, String op, ParBase par, boolean isError) {
        ParBase[] a = par == null ? new ParBase[0] : par.getArray();
        switch (op) {
            case "command":
                ParBase[] p = a[1].getArray();
                Object[] args = new Object[p.length];
                for (int i = 0; i < p.length; i++)
                    args[i] = p[i].getValue();
                send(null, connId, a[0].getInt(), args);
                break;
            case "set-name":
                sendSetName(a[0].getString());
                break;
            case "set-id":
                sendSetId(a[0].getInt());
                break;
            case "set-proto-override":
                setProtoOverride(a[0].getBool());
                break;
            case "get-properties":
                sendPacket(connId, "properties", properties);
                break;
            case "get-fw":
                handleGetFw(connId, par);
                break;
            case "fw-upgrade":
                handleFwUpgrade(connId, a[0].getString(), a.length > 1 ? a[1].getString() : null);
                break;
            case "fw-cancel":
                handleFwCancel(connId);
                break;
            default:
                handleClientPacket(connId, op, par, isError);
        }
    }

    protected void handleClientPacket(Object connId, String operation, ParBase par, boolean isError) {
    }

    protected void handleGetFw(Object connId, ParBase par) {
    }

    protected void handleFwUpgrade(Object connId, String fwTarget, String userFwId) {
    }

    protected void handleFwCancel(Object connId) {
    }

    public void updateFwVersion(FwDevices fwDevices) {
    }

    protected void sendSetName(String name) {
    }

    protected void sendSetId(int id) {
    }

    public boolean needFwUpgrade(String fwTarget) {
        return false;
    }

    public boolean availableFwUpgrade(String fwTarget) {
        return false;
    }

    @Override
    public String toString() {
        return getType() + " #" + getId() + " \"" + getName() + "\" on " + key;
    }
}
