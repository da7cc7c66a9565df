/*
 * Tests firmware upgrades of simulated photobioreactors: the main device through the bootloader, a
 * second concurrent request and a cancel, the thermoregulator with and without a firmware id, and
 * the Lantronix upload of an ND device. image writes a firmware file into a temporary folder and
 * points fw.folder there, so the server finds it by the id and version in its name. Tests start
 * uploads by client requests and wait for the fw-upgrade reply or for progress packets.
 */
package psi.bioreactor.plugin.def.server.live.firmware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactorND;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.sim.SimInstrument;
import psi.bioreactor.sim.SimTransport;

class FirmwareTest {

    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 7);

    @TempDir
    Path folder;

    DevicePhotobioreactor041 start(DeviceStub<?, ?> stub) throws Exception {
        return rig.attach(stub, new DevicePhotobioreactor041(stub.getInfo(), rig.server.getDeviceList()));
    }

    /**
     * Random is seeded with the size, so a given size yields the same bytes in each run. The
     * returned data is compared with what the simulator received.
     */
    byte[] image(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(folder.resolve(name), data);
        ConfigSession.getInstance().setProperty("fw.folder", folder.toString());
        return data;
    }

    @Test
    void deviceUpgradeRunsThroughTheBootloaderAndBack() throws Exception {
        byte[] file = image("BR_041_RB-5.1.0.0.bin", 700);
        DevicePhotobioreactor041 dev = start(rig.connect(sim));

        rig.send(dev, null, "get-fw");
        ParBase info = rig.await("fw-info").par();
        assertEquals("5.1.0.0", info.get("Device").get("latest").getString());

        rig.send(dev, null, "fw-upgrade", "Device");
        ServerRig.Packet done = rig.await(p -> p.op().equals("fw-upgrade"));
        assertTrue(done.par().getBool(), String.valueOf(done.par()));
        // Only the first file.length bytes of the simulator image are compared. Afterwards the
        // simulator reports its normal device type again, having come back from the bootloader.
        assertArrayEquals(file, Arrays.copyOf(sim.image(), file.length));
        assertEquals("Photobioreactor-041", sim.type());
        assertTrue(rig.packets.stream().anyMatch(p -> p.op().equals("fw-progress")));
    }

    @Test
    void secondUploadIsRefusedAndCancelStopsTheFirst() throws Exception {
        image("BR_041_RB-5.1.0.0.bin", 256 * 40);
        DevicePhotobioreactor041 dev = start(rig.connect(sim));
        rig.send(dev, null, "fw-upgrade", "Device"); // both requests at once
        rig.send(dev, null, "fw-upgrade", "Device");
        rig.send(dev, null, "fw-cancel");

        // One of the two upgrade requests is refused while the other runs, and the cancel then
        // ends the running one.
        assertEquals("Firmware upload already running", rig.await(p -> p.op().equals("fw-upgrade") && p.isError()).par().getString());
        rig.await(p -> p.op().equals("fw-upgrade") && p.isError() && p.par().getString().equals("Cancelled by user"));
        Server.await(() -> !dev.isFwUploadRunning());
        assertEquals(0, sim.image().length); // no page was written
    }

    @Test
    void thermoregulatorUpgradeWritesItsOwnImage() throws Exception {
        byte[] file = image("TR_20BR-3.1.0.0.bin", 512);
        DevicePhotobioreactor041 dev = start(rig.connect(sim));
        rig.send(dev, null, "fw-upgrade", "Thermoregulator"); // its fw id is not known: nothing is uploaded
        assertEquals("No FW ID specified", rig.await(p -> p.op().equals("fw-upgrade")).par().getString());
        rig.flush(dev);
        // Waits up to 10 s for each fw-update thread, so any late reply is recorded before the
        // check that only the single error was sent.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("fw-update-"))
                t.join(10_000);
        rig.link.flush();
        assertEquals("[#\"No FW ID specified\"]", rig.sent("fw-upgrade"));
        rig.packets.clear();
        // With the id given, the upload starts and can be cancelled. A second run then completes,
        // and the thermoregulator image matches the file.
        rig.send(dev, null, "fw-upgrade", "Thermoregulator", "TR_20BR");
        rig.send(dev, null, "fw-cancel");
        assertEquals("Cancelled by user", rig.await(p -> p.op().equals("fw-upgrade")).par().getString());
        Server.await(() -> !dev.isFwUploadRunning());
        rig.packets.clear();

        rig.send(dev, null, "fw-upgrade", "Thermoregulator", "TR_20BR");
        ServerRig.Packet done = rig.await(p -> p.op().equals("fw-upgrade"));
        assertTrue(done.par().getBool(), String.valueOf(done.par()));
        assertArrayEquals(file, Arrays.copyOf(sim.trImage(), file.length));
    }

    @Test
    void lantronixUploadRunsTheScriptAndReportsProgress() throws Exception {
        SimInstrument nd = new SimInstrument("Photobioreactor-ND", 8);
        // The ND device is connected over a simulated network transport and attached only once the
        // device list has an outcome for it.
        DeviceStub<?, ?> stub = rig.server.connect(new SimTransport(new InetSocketAddress("127.0.0.1", 10001), nd));
        Server.await(() -> rig.server.getDeviceList().getOutcome(stub.getKey()) != null);
        DevicePhotobioreactorND dev = rig.attach(stub, new DevicePhotobioreactorND(stub.getInfo(), rig.server.getDeviceList()));

        rig.send(dev, null, "get-fw");
        assertTrue(rig.await("fw-info").par().get("Lantronix") != null);
        rig.send(dev, null, "fw-upgrade", "Lantronix");
        // Without its file in the folder the Lantronix upgrade fails. The uploader is then run
        // directly with null and reports progress up to 100.
        rig.await(p -> p.op().equals("fw-upgrade") && p.isError() && p.par().getString().equals("The firmware file does not exist: imagez.bin"));

        new UsdbFwUploader(ServerRig.CLIENT, dev).upload(null);
        ServerRig.Packet last = rig.await(p -> p.op().equals("fw-progress") && p.par().getItem(0).getInt() == 100);
        assertTrue(last.par().getItem(1).isNull()); // the progress line itself is not shown
    }
}
