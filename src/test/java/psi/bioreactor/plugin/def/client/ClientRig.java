package psi.bioreactor.plugin.def.client;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import psi.bioreactor.client.Server;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.DefaultClientPlugin;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.sim.SimInstrument;

/** Both halves of the program on one link: ServerRig's server and the stand-in client, whose packets from the
 * server are also kept (packets). */
public class ClientRig extends ServerRig {

    /** Builds a device of one side behind the licence check, as createDevice would. */
    public interface Maker<L, D> {
        D make(DeviceInfo info, L list) throws Exception;
    }

    public final Server client = new Server(link, CLIENT);
    public final DeviceListSubSystem list = client.getDeviceListSys();

    public ClientRig() {
        link.connectClient((connId, key, target, op, par, isError) -> {
            packets.add(new Packet(key, target, op, par, isError));
            list.receive(connId, key, target, op, par, isError);
        });
    }

    /** The client creates the devices the server announces through the plug-in, as in the program. */
    public ClientRig withPlugin() {
        list.setPlugin(new DefaultClientPlugin());
        return this;
    }

    /** The server device on the instrument and its client device (with the server device's identity and properties,
     * as "device-ready" brings them), both built behind the licence check; waits until both are initialised. */
    public <D extends Device> D mirror(SimInstrument sim, Maker<psi.bioreactor.server.live.DeviceListSubSystem,
            ? extends psi.bioreactor.server.live.Device<?, ?>> serverDev, Maker<DeviceListSubSystem, D> clientDev) throws Exception {
        DeviceStub<?, ?> stub = connect(sim);
        psi.bioreactor.server.live.Device<?, ?> dev = attach(stub, serverDev.make(stub.getInfo(), server.getDeviceList()));
        DeviceInfo info = new DeviceInfo(stub.getInfo().getConnId());
        info.setType(dev.getType());
        info.setId(dev.getId());
        info.name = dev.getName();
        D d = clientDev.make(info, list);
        dev.getProperties().forEach((k, v) -> {
            if (v instanceof Number || v instanceof String || v instanceof Boolean)
                d.getProperties().put(k, v);
        });
        CountDownLatch ready = new CountDownLatch(1); // the device list has told its listeners
        list.addListener(e -> {
            if (e.source == d && "initialized".equals(e.value))
                ready.countDown();
        });
        list.addDevice(dev.getKey(), d);
        if (!ready.await(10, TimeUnit.SECONDS))
            throw new IllegalStateException(d + " not initialised");
        return d;
    }

    /** The client device's sub-system of that key. */
    @SuppressWarnings("unchecked")
    public static <S extends DeviceSubSystem> S sys(Device dev, String key) {
        return (S) dev.subSystems().stream().filter(s -> s.getKey().equals(key)).findFirst().get();
    }

    /** The keys of the client device's registered accessories. */
    public static List<String> keys(Device dev) {
        return dev.accessories().stream().map(a -> a.getKey()).toList();
    }
}
