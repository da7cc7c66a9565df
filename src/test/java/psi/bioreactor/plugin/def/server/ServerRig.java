package psi.bioreactor.plugin.def.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import psi.bioreactor.core.communication.dispatch.DispatcherBase;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.DefaultServerPlugin;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceListSubSystem;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.sim.PacketLink;
import psi.bioreactor.sim.SimInstrument;
import psi.bioreactor.sim.SimTransport;

/** The program's server half as the start joins it, with one client that keeps what it is sent. */
public class ServerRig {

    public static final String CLIENT = "client-1";

    /** A packet the client got. */
    public record Packet(String deviceKey, String target, String op, ParBase par, boolean isError) {
    }

    public final PacketLink link = new PacketLink();
    public final Server server;
    /**
     * Written by the link's thread while tests read it, so a copy-on-write list.
     */
    public final List<Packet> packets = new CopyOnWriteArrayList<>();
    private int ports;

    public ServerRig() {
        // The shared config is cleared so nothing is left from an earlier rig.
        ConfigSession.reset();
        // The client listens before the server is built, so packets sent from then on are kept
        // too.
        link.connectClient((connId, deviceKey, target, op, par, isError) -> packets.add(new Packet(deviceKey, target, op, par, isError)));
        server = new Server(new DefaultServerPlugin(), link);
    }

    /** Connects an instrument on a new port and waits until the plug-in has its outcome. */
    public DeviceStub<?, ?> connect(SimInstrument sim) throws Exception {
        // Each call takes a new port name, "sim-1" first.
        DeviceStub<?, ?> stub = server.connect(new SimTransport("sim-" + ++ports, sim));
        // Waits for the plug-in's outcome only; the device need not be ready yet.
        Server.await(() -> server.getDeviceList().getOutcome(stub.getKey()) != null);
        return stub;
    }

    /** Hands a device built behind the licence check to the device list, as createDevice would, and waits until it is ready. */
    public <D extends Device<?, ?>> D attach(DeviceStub<?, ?> stub, D dev) throws Exception {
        server.getDeviceList().attachDevice(stub, dev);
        // Returns only once the device reports it is ready.
        Server.await(dev::isReady);
        return dev;
    }

    public void send(Device<?, ?> dev, String target, String op, Object... params) {
        link.toServer(CLIENT, dev.getKey(), target, op, params);
    }

    /** Waits for the first packet that matches. */
    public Packet await(Predicate<Packet> match) throws Exception {
        Server.await(() -> packets.stream().anyMatch(match));
        // The earliest matching packet, not necessarily one that came after the call.
        return packets.stream().filter(match).findFirst().get();
    }

    public Packet await(String op) throws Exception {
        return await(p -> p.op().equals(op));
    }

    /** Builds a device behind the licence check, as createDevice would. */
    public interface Maker<D> {
        D make(DeviceInfo info, DeviceListSubSystem list) throws Exception;
    }

    /** Connects the instrument and attaches the device built on its stub; waits until it is ready. */
    public <D extends Device<?, ?>> D start(SimInstrument sim, Maker<D> maker) throws Exception {
        DeviceStub<?, ?> stub = connect(sim);
        return attach(stub, maker.make(stub.getInfo(), server.getDeviceList()));
    }

    /** The device's accessory with that key. */
    @SuppressWarnings("unchecked")
    public static <A extends ServerAccessoryBase<?, ?>> A acc(Device<?, ?> dev, String key) {
        return (A) dev.accessories().stream().filter(a -> a.getKey().equals(key)).findFirst().get();
    }

    /** Waits until the device's answers and events so far, and what they caused, are handled. */
    public void flush(Device<?, ?> dev) throws Exception {
        // Three rounds, so answers that cause further requests are handled as well, up to that
        // depth.
        for (int i = 0; i < 3; i++) {
            ((DispatcherBase<?, ?>) server.getDeviceList().getDeviceStub(dev.getKey()).getDispatcher()).flush();
            link.flush();
        }
    }

    /** Waits for a "value" packet of that accessory with that value (NaN: off). */
    public Packet awaitValue(String key, double value) throws Exception {
        // Double.compare, so a NaN value matches NaN, which == would not.
        return await(p -> key.equals(p.target()) && p.op().equals("value") && !p.isError()
                && Double.compare(p.par().getDouble(), value) == 0);
    }

    /** One tick at that up-time; waits until what it sent the devices is answered and handled. */
    public void tick(int upTimeSec) throws Exception {
        server.tick(upTimeSec);
        // Every listed device is flushed, not only those the tick reached.
        for (Device<?, ?> dev : server.getDeviceList().devices())
            flush(dev);
    }

    /** Ticks each second from..to, as tick does. */
    public void ticks(int from, int to) throws Exception {
        // Both ends are included.
        for (int t = from; t <= to; t++)
            tick(t);
    }

    /** The parameters of each packet with that op the client got so far, errors marked "#". */
    public String sent(String op) {
        // Gives a list like "[36.5, 37.0]"; an error's entry starts with "#".
        return packets.stream().filter(p -> p.op().equals(op)).map(p -> (p.isError() ? "#" : "") + p.par()).toList().toString();
    }
}
