// Stand-in for the host's client<->server network link: client and server run in one process and
// their packets (ParBase values) are delivered in order, one thread for each direction.
package psi.bioreactor.sim;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;

public final class PacketLink {

    /** One side's entry point. target: a sub-system key, an accessory key, or null for the device itself. */
    public interface Receiver {
        void receive(Object clientConnId, String deviceKey, String target, String operation, ParBase par, boolean isError);
    }

    private final ExecutorService toServer = Executors.newSingleThreadExecutor(PacketLink::daemon);
    private final ExecutorService toClient = Executors.newSingleThreadExecutor(PacketLink::daemon);
    private volatile Receiver server, client;

    public void connectServer(Receiver server) {
        this.server = server;
    }

    public void connectClient(Receiver client) {
        this.client = client;
    }

    public void toServer(Object clientConnId, String deviceKey, String target, String operation, Object... params) {
        send(toServer, () -> server, clientConnId, deviceKey, target, operation, params);
    }

    public void toClient(Object clientConnId, String deviceKey, String target, String operation, Object... params) {
        send(toClient, () -> client, clientConnId, deviceKey, target, operation, params);
    }

    /** The packet value of a send's parameters: none is null, one is the value itself, more a sequence. */
    public static ParBase pack(Object... params) {
        if (params == null || params.length == 0)
            return null;
        return params.length == 1 ? ParBase.of(params[0]) : ParSequence.newVA(params);
    }

    /** Waits (bounded) until every packet sent so far, and every packet sent in answer to it, is delivered. */
    public void flush() throws Exception {
        for (int round = 0; round < 20; round++) {
            toServer.submit(() -> { }).get(10, TimeUnit.SECONDS);
            toClient.submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
    }

    private void send(ExecutorService thread, java.util.function.Supplier<Receiver> to, Object connId,
            String deviceKey, String target, String operation, Object[] params) {
        boolean isError = operation.startsWith("#");
        String op = isError ? operation.substring(1) : operation;
        ParBase par = pack(params);
        thread.execute(() -> {
            Receiver r = to.get();
            if (r != null)
                r.receive(connId, deviceKey, target, op, par, isError);
        });
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "packet-link");
        t.setDaemon(true);
        return t;
    }
}
