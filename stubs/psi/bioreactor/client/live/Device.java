// Stand-in for the host client's psi.bioreactor.client.live.Device: the client proxy of one server
// device; it creates and starts its sub-systems, knows when all of them are initialised, sends packets
// to the server device and hands the server's packets to itself, a sub-system or an accessory.
package psi.bioreactor.client.live;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.client.Server;
import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.scripting.PropertyMap;

public abstract class Device {

    private static final Logger logger = Logger.getLogger(Device.class.getName());
    private final DeviceInfo info;
    private final DeviceListSubSystem deviceListSys;
    private final List<DeviceSubSystem> subSystems = new CopyOnWriteArrayList<>();
    private final PropertyMap properties = new PropertyMap();
    private volatile boolean alive, initialized;
    volatile String key;
    Group group;

    public Device(DeviceInfo info, DeviceListSubSystem deviceListSys) {
        this.info = info;
        this.deviceListSys = deviceListSys;
    }

    protected abstract void initSubSytems();

    /** Packets for the device itself (target null). */
    protected void handleServerPacket(Object connId, String operation, ParBase o, boolean isError) {
    }

    protected void addSubSystem(DeviceSubSystem sys) {
        subSystems.add(sys);
    }

    public List<DeviceSubSystem> subSystems() {
        return subSystems;
    }

    /** The registered accessories of all sub-systems. */
    public List<ClientAccessoryBase<?, ?>> accessories() {
        List<ClientAccessoryBase<?, ?>> all = new ArrayList<>();
        for (DeviceSubSystem sys : subSystems)
            all.addAll(sys.accessories());
        return all;
    }

    protected void sendPacketC(String operation, Object... params) {
        getServer().send(getKey(), null, operation, params);
    }

    protected Server getServer() {
        return deviceListSys.getServer();
    }

    public PropertyMap getProperties() {
        return properties;
    }

    protected DeviceInfo getInfo() {
        return info;
    }

    protected String getType() {
        return info.getType();
    }

    /** The key both sides know the device by: the server device's key (its connection id before it is added). */
    public String getKey() {
        return key != null ? key : String.valueOf(info.getConnId());
    }

    public int getId() {
        return info.getId();
    }

    public DeviceListSubSystem getDeviceListSys() {
        return deviceListSys;
    }

    public Group getGroup() {
        return group;
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Waits up to timeoutMs for every sub-system to be initialised; whether they are. */
    public synchronized boolean awaitInitialized(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; !initialized && left > 0; left = end - System.currentTimeMillis())
            wait(left);
        return initialized;
    }

    void start() {
        alive = true;
        initSubSytems();
        for (DeviceSubSystem sys : subSystems) {
            try {
                sys.startup();
            } catch (ModuleException e) {
                logger.log(Level.SEVERE, "Cannot start " + sys.path(), e);
            }
        }
        subSystemReady();
    }

    /** Called when a sub-system got initialised: the device is once all of them are. */
    void subSystemReady() {
        synchronized (this) {
            if (initialized || !alive)
                return;
            for (DeviceSubSystem sys : subSystems)
                if (!sys.isInitialized())
                    return;
            initialized = true;
            notifyAll();
        }
        deviceListSys.notifyChanged(new StatusEvent(this, "device", "initialized"));
    }

    void receive(Object connId, String target, String op, ParBase par, boolean isError) {
        try {
            if (target == null) {
                handleServerPacket(connId, op, par, isError);
                return;
            }
            for (DeviceSubSystem sys : subSystems) {
                if (sys.getKey().equals(target)) {
                    sys.handlePacket(connId, op, par, isError);
                    return;
                }
            }
            for (DeviceSubSystem sys : subSystems) {
                ClientAccessoryBase<?, ?> acc = sys.getAccessory(target);
                if (acc != null) {
                    if ("value".equals(op))
                        acc.handleValueChanged(par, isError);
                    else // what else the server tells of an accessory (a pump's flow) is for its sub-system
                        sys.handlePacket(connId, op, par, isError);
                    return;
                }
            }
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Packet " + op + " for " + getKey() + "/" + target + " failed", e);
        }
    }

    @Override
    public String toString() {
        return getType() + " #" + getId();
    }
}
