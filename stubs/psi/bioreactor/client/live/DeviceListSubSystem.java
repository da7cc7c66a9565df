// Stand-in for the host client's psi.bioreactor.client.live.DeviceListSubSystem: the client's list of
// devices (all in one group), the receiver of the server's packets, which it hands to the device, its
// sub-system, its accessory or the group's experiment, and the broadcaster of structural changes.
package psi.bioreactor.client.live;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import psi.bioreactor.client.Server;
import psi.bioreactor.client.plugin.ClientPlugin;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.sim.PacketLink;

public class DeviceListSubSystem implements PacketLink.Receiver {

    private static final Logger logger = Logger.getLogger(DeviceListSubSystem.class.getName());
    private final Server server;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final List<Consumer<StatusEvent>> listeners = new CopyOnWriteArrayList<>();
    private final Group group = new Group("Group 1");
    private volatile ClientPlugin plugin;

    public DeviceListSubSystem(Server server) {
        this.server = server;
    }

    public Server getServer() {
        return server;
    }

    public Group getGroup() {
        return group;
    }

    /** Devices the server announces ("device-ready") are then created through the plug-in. */
    public void setPlugin(ClientPlugin plugin) {
        this.plugin = plugin;
    }

    /** Takes in a created device, the proxy of the server device key: it joins the group, creates and starts its sub-systems. */
    public void addDevice(String key, Device dev) {
        dev.key = key;
        devices.put(key, dev);
        group.add(dev);
        notifyChanged(new StatusEvent(dev, "device", "add"));
        dev.start();
    }

    public List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    public void addListener(Consumer<StatusEvent> l) {
        listeners.add(l);
    }

    public void notifyChanged(StatusEvent evt) {
        for (Consumer<StatusEvent> l : listeners)
            l.accept(evt);
    }

    @Override
    public void receive(Object connId, String deviceKey, String target, String op, ParBase par, boolean isError) {
        Device dev = deviceKey == null ? null : devices.get(deviceKey);
        if (dev == null && target == null && plugin != null && "device-ready".equals(op) && !isError)
            announced(deviceKey, par);
        else if ("experiment".equals(target))
            (dev == null ? group : dev.getGroup()).getExperimentSys().handlePacket(connId, op, par, isError);
        else if (dev != null)
            dev.receive(connId, target, op, par, isError);
    }

    /** "device-ready" [type, id, name, properties]: the plug-in's device for it, or none (not licensed). */
    private void announced(String key, ParBase par) {
        DeviceInfo info = new DeviceInfo(Utilities.shortConnId(key));
        info.setType(par.getItem(0).getString());
        info.setId(par.getItem(1).getInt());
        info.name = par.getItem(2).getString();
        Device dev = plugin.createDevice(info, this);
        if (dev == null) {
            logger.warning(key + ": " + info.getType() + " #" + info.getId() + " is not licensed");
            notifyChanged(new StatusEvent(info, "device", "not-licensed"));
            return;
        }
        ParBase props = par.getItem(3);
        for (String k : props.getKeys()) {
            Object v = props.get(k).getValue();
            if (v instanceof Number || v instanceof String || v instanceof Boolean)
                dev.getProperties().put(k, v);
        }
        addDevice(key, dev);
    }
}
