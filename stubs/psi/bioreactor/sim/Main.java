// The host's part, in short: builds the instruments named on the command line (e.g. "Bootloader
// Photobioreactor-041"), each on its own simulated port, runs them through the plug-in as the server would, prints
// each port's outcome, ticks the devices once a second, and stops at the end of the input or on Ctrl-C.
package psi.bioreactor.sim;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import psi.bioreactor.plugin.def.DefaultServerPlugin;
import psi.bioreactor.server.Server;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        Server server = new Server(new DefaultServerPlugin(), new PacketLink());
        server.getDeviceList().setReporter(System.out::println);
        for (int i = 0; i < args.length; i++)
            server.connect(new SimTransport("sim-" + (i + 1), new SimInstrument(args[i], i)));
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        AtomicInteger upTime = new AtomicInteger();
        ticker.scheduleAtFixedRate(() -> server.tick(upTime.incrementAndGet()), 1, 1, TimeUnit.SECONDS);
        while (System.in.read() >= 0) {
            // runs until the end of the input (Ctrl-D) or Ctrl-C
        }
        ticker.shutdownNow();
        System.exit(0);
    }
}
