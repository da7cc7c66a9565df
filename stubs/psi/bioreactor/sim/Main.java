// The host's part, in short: builds the instruments named on the command line (e.g. "Bootloader
// Photobioreactor-041"), each on its own simulated port, runs them through the plug-in as the server would, prints
// each port's outcome, ticks the devices once a second; the client in the same process, on the same packet link,
// makes its devices through the plug-in and shows them in the control desk window (where there is a display). It
// stops when the window is closed, at the end of the input or on Ctrl-C.
package psi.bioreactor.sim;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;

import psi.bioreactor.plugin.def.DefaultClientPlugin;
import psi.bioreactor.plugin.def.DefaultServerPlugin;
import psi.bioreactor.server.Server;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        ControlDesk desk = start(args);
        if (desk != null)
            desk.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        else
            System.out.println("No display: the control desk is not shown");
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        AtomicInteger upTime = new AtomicInteger();
        ticker.scheduleAtFixedRate(() -> Server.getInstance().tick(upTime.incrementAndGet()), 1, 1, TimeUnit.SECONDS);
        while (System.in.read() >= 0) {
            // runs until the end of the input (Ctrl-D) or Ctrl-C
        }
        ticker.shutdownNow();
        System.exit(0);
    }

    /** The server with the instruments of those types, the client and, where there is a display, its control desk
     * (returned; else null). */
    public static ControlDesk start(String... types) throws Exception {
        PacketLink link = new PacketLink();
        Server server = new Server(new DefaultServerPlugin(), link);
        psi.bioreactor.client.Server client = new psi.bioreactor.client.Server(link, "client-1");
        client.getDeviceListSys().setPlugin(new DefaultClientPlugin());
        ControlDesk desk = GraphicsEnvironment.isHeadless() ? null : ControlDesk.open(client.getDeviceListSys());
        server.getDeviceList().setReporter(line -> {
            System.out.println(line);
            if (desk != null)
                desk.report(line);
        });
        for (int i = 0; i < types.length; i++)
            server.connect(new SimTransport("sim-" + (i + 1), new SimInstrument(types[i], i)));
        return desk;
    }
}
