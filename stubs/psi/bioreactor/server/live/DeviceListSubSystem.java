// Stand-in for the host's psi.bioreactor.server.live.DeviceListSubSystem: the connected stubs and devices by key.
// It connects a transport (dispatcher and stub from the plug-in), asks the plug-in for the device once the stub
// knows type and id (none: "not licensed"), starts it, reports each port's outcome, and ticks the ready devices.
package psi.bioreactor.server.live;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.dispatch.DispatcherBase;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.server.plugin.ServerPlugin;

public class DeviceListSubSystem {

    private static final Logger logger = Logger.getLogger(DeviceListSubSystem.class.getName());

    private final ServerPlugin plugin;
    private final Map<String, DeviceStub<?, ?>> stubs = new ConcurrentHashMap<>();
    private final Map<String, String> outcomes = new ConcurrentHashMap<>();
    private volatile Consumer<String> reporter = logger::info;
    private int auxId = 1000;

    public DeviceListSubSystem(ServerPlugin plugin) {
        this.plugin = plugin;
    }

    /** Who hears each port's outcome line ("sim-1: not licensed: ..." or "sim-1: <type> #<id> ..."). */
    public void setReporter(Consumer<String> reporter) {
        this.reporter = reporter;
    }

    /** The last outcome line of a port, or null while it is still being connected. */
    public String getOutcome(String key) {
        return outcomes.get(key);
    }

    public DeviceStub<?, ?> connect(Transport transport) throws Exception {
        Dispatcher<?, ?> disp = plugin.createDispatcher(transport);
        if (disp == null)
            throw new IllegalStateException("No protocol for " + transport.getKey());
        DeviceStub<?, ?> stub = plugin.createStub(disp);
        stub.deviceList = this;
        stubs.put(stub.getKey(), stub);
        stub.startup();
        return stub;
    }

    public DeviceStub<?, ?> getDeviceStub(String deviceKey) {
        return stubs.get(deviceKey);
    }

    public Device<?, ?> getDevice(String deviceKey) {
        DeviceStub<?, ?> stub = stubs.get(deviceKey);
        return stub == null ? null : stub.getDevice();
    }

    public Collection<Device<?, ?>> devices() {
        Collection<Device<?, ?>> all = new ArrayList<>();
        for (DeviceStub<?, ?> stub : stubs.values())
            if (stub.getDevice() != null)
                all.add(stub.getDevice());
        return all;
    }

    String keyOf(Object connId) {
        for (DeviceStub<?, ?> stub : stubs.values())
            if (stub.getConnId().equals(connId))
                return stub.getKey();
        return String.valueOf(connId);
    }

    synchronized int nextAuxId() {
        return auxId++;
    }

    /** Asks the plug-in for the device of a stub (again only when the stub changed). */
    public void attachDevice(DeviceStub<?, ?> stub) {
        if (stub.getDevice() != null && !stub.wasChanged())
            return;
        Device<?, ?> dev = null;
        try {
            dev = plugin.createDevice(stub, this);
        } catch (Exception e) {
            logger.log(Level.SEVERE, stub.getKey() + ": cannot create device", e);
        }
        attachDevice(stub, dev);
    }

    /** Puts a device (or none) on a stub's connection and starts it; the old one is shut down. */
    public synchronized void attachDevice(DeviceStub<?, ?> stub, Device<?, ?> dev) {
        Device<?, ?> old = stub.getDevice();
        if (old == dev && dev != null)
            return;
        if (old != null)
            old.shutdown();
        stub.setDevice(dev);
        stub.setChanged(false);
        if (dev == null) {
            boolean known = !stub.getType().startsWith("[");
            report(stub.getKey(), stub.getType() + " #" + stub.getId() + (known ? ": not licensed" : ": no device"));
            return;
        }
        try {
            dev.connect((DispatcherBase<?, ?>) stub.getDispatcher());
        } catch (Exception e) {
            logger.log(Level.SEVERE, stub.getKey() + ": cannot start device", e);
        }
    }

    private void report(String key, String text) {
        String line = Utilities.shortConnId(key) + ": " + text;
        outcomes.put(key, line);
        reporter.accept(line);
    }

    Group createGroup(Device<?, ?> dev) {
        return new Group(dev);
    }

    void deviceReady(Device<?, ?> dev) {
        Map<String, Object> p = dev.getProperties();
        String line = dev.getType() + " #" + dev.getId() + (dev.getName() == null ? "" : " \"" + dev.getName() + "\"")
                + " fw " + p.get("fw-id") + (p.get("fw-version") == null ? "" : " " + p.get("fw-version"))
                + (p.get("ser-no") == null ? "" : " sn " + p.get("ser-no"));
        report(dev.getKey(), line);
        dev.sendPacketToAll("device-ready", dev.getType(), dev.getId(), dev.getName(), p);
    }

    /** The one-second tick of every ready device. */
    public void tick(int upTimeSec) {
        for (Device<?, ?> dev : devices())
            dev.tick(upTimeSec);
    }
}
