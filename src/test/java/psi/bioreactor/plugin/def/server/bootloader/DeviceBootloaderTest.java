/*
 * Connects simulated bootloaders through ServerRig and checks the properties the server derives
 * from what each board reports: firmware id, hardware config and maximum link speed. It also
 * checks that a name set by a client is sent back and stored in the config session.
 */
package psi.bioreactor.plugin.def.server.bootloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.sim.SimInstrument;

class DeviceBootloaderTest {

    final ServerRig rig = new ServerRig();

    /**
     * Returns the device the server's list built for the stub, cast on the expectation that the
     * plug-in made a bootloader.
     */
    DeviceBootloader connect(SimInstrument sim) throws Exception {
        DeviceStub<?, ?> stub = rig.connect(sim);
        return (DeviceBootloader) rig.server.getDeviceList().getDevice(stub.getKey());
    }

    @Test
    void fwIdHeuristicsAndSpeedFollowTheBoard() throws Exception {
        DeviceBootloader mc = connect(new SimInstrument("Bootloader", 1).set(27, "MC1000").set(29, "MC1000"));
        // An MC1000 board gets the fw id with a "_P" suffix, the hardware config MC1000 and a
        // speed of 115200.
        assertEquals("MC1000_P", mc.getFwId("Device"));
        assertEquals("MC1000", mc.getHwConfig());
        assertEquals(115200, mc.getMaxSpeed());

        DeviceBootloader pp = connect(new SimInstrument("Bootloaderv2", 2).set(27, "PP500"));
        assertEquals("PP500", pp.getFwId("Device"));
        // A PP500 board keeps its plain id and is limited to 19200.
        assertEquals(19200, pp.getMaxSpeed());

        // an unknown board id falls back to a PBR-041 hw config
        DeviceBootloader br = connect(new SimInstrument("Bootloader", 3).set(27, "XBOARD").set(29, "BR_041_WB"));
        assertEquals("BR_041_WB", br.getFwId("Device"));
        // The chosen id is also published as the "fw-id" property.
        assertEquals("BR_041_WB", br.getProperties().get("fw-id"));
    }

    @Test
    void nameSetFromAClientIsKeptInConfig() throws Exception {
        DeviceBootloader boot = connect(new SimInstrument("Bootloader", 4));
        rig.send(boot, null, "set-name", "Spare board");
        assertEquals("Spare board", rig.await("name").par().getString());
        // The config write happens after the "name" answer, so it is polled for.
        Server.await(() -> "Spare board".equals(ConfigSession.getInstance().getDeviceProperty(boot, "name", null)));
    }
}
