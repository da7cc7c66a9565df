// Stand-in for the host client's psi.bioreactor.client.live.DeviceSubSystem: the client half of one
// device sub-system. It sends packets to the server sub-system of the same key, hands the server's
// packets to its master handler and then to the added operation handlers, keeps its registered
// accessories, and once its init counter is complete registers them (registerAccessories).
package psi.bioreactor.client.live;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.client.Server;
import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.message.packet.PacketOperationHandler;

public abstract class DeviceSubSystem {

    private static final Logger logger = Logger.getLogger(DeviceSubSystem.class.getName());
    private final String key;
    private final Device device;
    protected final InitCounter init = new InitCounter(this::initialized);
    /** The sub-system is one device's own: its accessory names carry the device id. */
    protected boolean isDeviceSpecific;
    private MasterPacketOperationHandler masterHandler;
    private final List<PacketOperationHandler> handlers = new CopyOnWriteArrayList<>();
    private final List<ClientAccessoryBase<?, ?>> accessories = new CopyOnWriteArrayList<>();
    private volatile boolean initialized;

    public DeviceSubSystem(String key, Device device) {
        this.key = key;
        this.device = device;
    }

    protected void setMasterHandler(MasterPacketOperationHandler h) {
        masterHandler = h;
    }

    public void addOperationHandler(PacketOperationHandler h) {
        handlers.add(h);
    }

    public void removeOperationHandler(PacketOperationHandler h) {
        handlers.remove(h);
    }

    public void sendPacketC(String operation, Object... params) {
        getServer().send(device.getKey(), key, operation, params);
    }

    /** Plug-in overrides add init steps and ask for their settings first, then call this. */
    public void startup() throws ModuleException {
        init.start();
    }

    protected abstract void registerAccessories();

    public abstract String getName();

    public abstract ControlPanel[] createControlDeckPanels();

    /** An error text where the protocol cannot run on this sub-system, null where it can. */
    public String checkProtoCorrect(Protocol proto) {
        return null;
    }

    public String getKey() {
        return key;
    }

    public Device getDevice() {
        return device;
    }

    protected Server getServer() {
        return device.getServer();
    }

    public Group getGroup() {
        return device.getGroup();
    }

    protected String path() {
        return device + "/" + key;
    }

    protected boolean hasAccess(Role role) {
        return getServer().hasAccess(role);
    }

    public String getAccessoryNameSuffix() {
        return isDeviceSpecific ? " #" + device.getId() : "";
    }

    public boolean isInitialized() {
        return initialized;
    }

    public List<ClientAccessoryBase<?, ?>> accessories() {
        return new ArrayList<>(accessories);
    }

    protected void addAccessory(ClientAccessoryBase<?, ?> acc) {
        if (acc != null && !accessories.contains(acc))
            accessories.add(acc);
    }

    /** inTable is the host's choice to list the accessory in the value table; the stand-in lists all. */
    protected void addAccessory(ClientAccessoryBase<?, ?> acc, boolean inTable) {
        addAccessory(acc);
    }

    /** Added at run time on the request of the client connId. */
    protected void addAccessory(Object connId, ClientAccessoryBase<?, ?> acc) {
        addAccessory(acc);
    }

    protected void addAllAccessories(Collection<? extends ClientAccessoryBase<?, ?>> accs) {
        for (ClientAccessoryBase<?, ?> acc : accs)
            addAccessory(acc);
    }

    protected void removeAccessory(ClientAccessoryBase<?, ?> acc) {
        accessories.remove(acc);
    }

    protected void removeAccessory(Object connId, ClientAccessoryBase<?, ?> acc) {
        removeAccessory(acc);
    }

    /** The registered accessory of that full key, or null. */
    protected ClientAccessoryBase<?, ?> getAccessory(String fullKey) {
        for (ClientAccessoryBase<?, ?> acc : accessories)
            if (acc.getKey().equals(fullKey))
                return acc;
        return null;
    }

    /** Loads an accessory from its entry (by full key) in a "settings" map. */
    protected void deserializeAcc(ClientAccessoryBase<?, ?> acc, ParBase settings) {
        if (acc == null || settings == null)
            return;
        ParBase data = settings.get(acc.getKey());
        try {
            if (data != null)
                acc.deserialize(data);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot load " + acc.getKey(), e);
        }
    }

    /** "calib-set" [accKey, calibType, calibration]: the server applied a calibration (or failed to). */
    protected void handleCalibSet(ParBase par, boolean isError) {
        ClientAccessoryCalibration calib = calibOf(par);
        if (isError)
            handleCalibShw(par, true);
        else if (calib != null && par.getArray().length > 2)
            calib.setConsts(par.getItem(2));
        if (calib != null)
            calib.calibrationFinished(!isError);
    }

    /** "calib-get" [accKey, calibType, calibration]: the calibration in use. */
    protected void handleCalibGet(ParBase par, boolean isError) {
        ClientAccessoryCalibration calib = calibOf(par);
        if (!isError && calib != null && par.getArray().length > 2)
            calib.setConsts(par.getItem(2));
    }

    /** "calib-shw" [accKey, calibType, message]: a message about a calibration to show. */
    protected void handleCalibShw(ParBase par, boolean isError) {
        String msg = par == null ? "Calibration failed" : par.getArray()[par.getArray().length - 1].getString();
        if (isError)
            DialogUtils.showErrorMessage(msg);
        else
            DialogUtils.showWarningMessage(msg);
    }

    /** "acc-changed" [accKey, data]: the server changed an accessory's settings. */
    protected void handleAccChanged(ParBase par) throws IOException {
        ClientAccessoryBase<?, ?> acc = findAccessory(par.getItem(0).getString());
        if (acc != null) {
            acc.deserialize(par.getItem(1));
            notifyAccessoryChanged(acc, "data");
        }
    }

    public void notifyAccessoryChanged(ClientAccessoryBase<?, ?> acc, String what) {
        device.getDeviceListSys().notifyChanged(new StatusEvent(acc, "accessory", what));
    }

    void handlePacket(Object connId, String op, ParBase par, boolean isError) {
        try {
            if (masterHandler != null)
                masterHandler.handlePacket(connId, op, par, isError);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Packet " + op + " of " + path() + " failed", e);
        }
        for (PacketOperationHandler h : handlers)
            if (h.accepts(op))
                h.handlePacket(connId, op, par, isError);
    }

    private ClientAccessoryCalibration calibOf(ParBase par) {
        if (par == null || par.getArray().length < 2)
            return null;
        ClientAccessoryBase<?, ?> acc = findAccessory(par.getItem(0).getString());
        return acc == null ? null : acc.obtainCalibration(par.getItem(1).getString());
    }

    /** The accessory of a full key, or of a key within this sub-system. */
    private ClientAccessoryBase<?, ?> findAccessory(String accKey) {
        ClientAccessoryBase<?, ?> acc = getAccessory(accKey);
        return acc != null ? acc : getAccessory(AccessoryBase.buildKey(key, accKey));
    }

    private void initialized() {
        try {
            registerAccessories();
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Cannot register the accessories of " + path(), e);
        }
        initialized = true;
        device.subSystemReady();
    }

    /** Counts the init steps (answers) a sub-system waits for; complete once started and all came. */
    public static final class InitCounter {

        private final Runnable onComplete;
        private int min, done;
        private boolean started, fired;

        InitCounter(Runnable onComplete) {
            this.onComplete = onComplete;
        }

        public synchronized void addMinInits(int n) {
            min += n;
        }

        public void addInit() {
            synchronized (this) {
                done++;
            }
            fireIfComplete();
        }

        private synchronized boolean isComplete() {
            return started && done >= min;
        }

        void start() {
            synchronized (this) {
                started = true;
            }
            fireIfComplete();
        }

        private void fireIfComplete() {
            synchronized (this) {
                if (fired || !isComplete())
                    return;
                fired = true;
            }
            onComplete.run();
        }
    }
}
