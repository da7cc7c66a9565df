package psi.bioreactor.plugin.def.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.DefaultServerPlugin;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.Device;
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
    public final List<Packet> packets = new CopyOnWriteArrayList<>();
    private int ports;

    public ServerRig() {
        ConfigSession.reset();
        link.connectClient((connId, deviceKey, target, op, par, isError) -> packets.add(new Packet(deviceKey, target, op, par, isError)));
        server = new Server(new DefaultServerPlugin(), link);
    }

    /** Connects an instrument on a new port and waits until the plug-in has its outcome. */
    public DeviceStub<?, ?> connect(SimInstrument sim) throws Exception {
        DeviceStub<?, ?> stub = server.connect(new SimTransport("sim-" + ++ports, sim));
        Server.await(() -> server.getDeviceList().getOutcome(stub.getKey()) != null);
        return stub;
    }

    /** Hands a device built behind the licence check to the device list, as createDevice would, and waits until it is ready. */
    public <D extends Device<?, ?>> D attach(DeviceStub<?, ?> stub, D dev) throws Exception {
        server.getDeviceList().attachDevice(stub, dev);
        Server.await(dev::isReady);
        return dev;
    }

    public void send(Device<?, ?> dev, String target, String op, Object... params) {
        link.toServer(CLIENT, dev.getKey(), target, op, params);
    }

    /** Waits for the first packet that matches. */
    public Packet await(Predicate<Packet> match) throws Exception {
        Server.await(() -> packets.stream().anyMatch(match));
        return packets.stream().filter(match).findFirst().get();
    }

    public Packet await(String op) throws Exception {
        return await(p -> p.op().equals(op));
    }
}
