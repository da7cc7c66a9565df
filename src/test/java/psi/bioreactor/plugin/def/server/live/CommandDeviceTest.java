/*
 * Tests the generic device behaviour of a 041 photobioreactor: start-up reads, refusal of a bad
 * config string, and reset after an instrument restart. It also covers renaming and renumbering,
 * raw command pass-through, and the role check for command definitions. start connects the
 * simulator, builds the device from the stub's info and attaches it through the rig.
 */
package psi.bioreactor.plugin.def.server.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.sim.SimInstrument;

class CommandDeviceTest {

    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 7);

    DevicePhotobioreactor041 start() throws Exception {
        DeviceStub<?, ?> stub = rig.connect(sim);
        return rig.attach(stub, new DevicePhotobioreactor041(stub.getInfo(), rig.server.getDeviceList()));
    }

    @Test
    void startUpReadsIdentityConfigAndFirmware() throws Exception {
        // The values preset under 11, 17, 4 and 28 come back as the name, the serial number (as
        // text), the firmware version and the build number. The light lists and vessel volume come
        // from the simulator's defaults.
        sim.set(11, "Reactor A").set(17, 4321).set(4, "5.2.0.1").set(28, 77);
        DevicePhotobioreactor041 dev = start();

        assertEquals("Reactor A", dev.getName());
        assertEquals("(r)(b)", dev.getProperties().get("actinic-lights"));
        assertEquals("(b)(r)", dev.getProperties().get("measuring-lights"));
        assertEquals(400.0, dev.getProperties().get("_vessel-volume"));
        assertEquals("BR_041_RB", dev.getProperties().get("fw-id"));
        assertEquals("5.2.0.1", dev.getProperties().get("fw-version"));
        assertEquals(77, dev.getProperties().get("fw-build-nr"));
        assertEquals("4321", dev.getProperties().get("ser-no"));
        assertTrue(dev.accessories().stream().anyMatch(a -> a.getKey().equals("actinic-lights.light-b")));
    }

    @Test
    void badConfigStringIsRefused() throws Exception {
        sim.set(13, "(Config (Lamps (r)))");
        // The device is attached directly, and the test waits for the last start-up command, since
        // this device is expected never to become ready.
        DeviceStub<?, ?> stub = rig.connect(sim);
        DevicePhotobioreactor041 dev = new DevicePhotobioreactor041(stub.getInfo(), rig.server.getDeviceList());
        rig.server.getDeviceList().attachDevice(stub, dev);
        Server.await(() -> sim.lastParams(28) != null); // the last init command went out
        rig.link.flush();
        assertFalse(dev.isReady());
        assertTrue(dev.getProperties().get("actinic-lights") == null);
    }

    @Test
    void lowerUpTimeResetsAccessories() throws Exception {
        sim.set(14, 5000);
        DevicePhotobioreactor041 dev = start();
        // An up-time lower than the earlier 5000 marks every accessory as needing a reset.
        sim.set(14, 30); // the instrument restarted
        dev.doAction(40); // polls the up-time every 20 s
        Server.await(() -> dev.accessories().stream().allMatch(ServerAccessoryBase::needReset));
    }

    @Test
    void renamingAndRenumberingFromAClient() throws Exception {
        DevicePhotobioreactor041 dev = start();
        // A null target addresses the device itself. The new name is replied, written to the
        // simulator and kept by the device.
        rig.send(dev, null, "set-name", "Left reactor");
        assertEquals("Left reactor", rig.await("name").par().getString());
        assertEquals("Left reactor", sim.state(11)[0]);
        assertEquals("Left reactor", dev.getName());

        rig.send(dev, null, "set-id", 42);
        assertEquals(42, rig.await("id").par().getInt());
        assertEquals(42, ((Number) sim.state(8)[0]).intValue());
    }

    @Test
    void rawCommandIsPassedToTheInstrumentAndAnswered() throws Exception {
        sim.set(11, "Reactor B");
        DevicePhotobioreactor041 dev = start();
        // The reply lists the code, 100 and the instrument's answer items. An unknown code 9999
        // comes back as an error with 200 as its second item.
        rig.send(dev, null, "command", 11, new Object[0]);
        ParBase ok = rig.await(p -> p.op().equals("command") && !p.isError()).par();
        assertEquals(11, ok.getItem(0).getInt());
        assertEquals(100, ok.getItem(1).getInt());
        assertEquals("Reactor B", ok.getItem(2).getItem(0).getString());

        rig.send(dev, null, "command", 9999, new Object[0]);
        ParBase err = rig.await(p -> p.op().equals("command") && p.isError()).par();
        assertEquals(9999, err.getItem(0).getInt());
        assertEquals(200, err.getItem(1).getInt());
    }

    @Test
    void commandDefinitionsNeedADeveloper() throws Exception {
        DevicePhotobioreactor041 dev = start();
        // A writer is refused with license as the error text, while a developer receives a
        // non-empty list. Packets are cleared in between, so the second await sees only the new
        // reply.
        Server.getPerson(ServerRig.CLIENT).setRoles(Role.WRITER); // a writer would need the commander feature
        rig.send(dev, null, "get-command-definitions");
        ServerRig.Packet refused = rig.await("command-definitions");
        assertTrue(refused.isError());
        assertEquals("license", refused.par().getString());

        rig.packets.clear();
        Server.getPerson(ServerRig.CLIENT).setRoles(Role.DEVELOPER);
        rig.send(dev, null, "get-command-definitions");
        ServerRig.Packet defs = rig.await("command-definitions");
        assertFalse(defs.isError());
        assertTrue(defs.par().getArray().length > 0);
    }
}
