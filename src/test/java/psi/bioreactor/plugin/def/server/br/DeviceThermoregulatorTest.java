/*
 * Starts thermoregulator and photobioreactor devices on simulated instruments and checks the
 * properties read at start. These are the fw id taken from the type when the fw-id query fails,
 * and the thermoregulator firmware version, or "N/A" when reading it fails. It also checks that a
 * client-set name is kept in config.
 */
package psi.bioreactor.plugin.def.server.br;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class DeviceThermoregulatorTest {

    final ServerRig rig = new ServerRig();

    @Test
    void withoutAnFwIdItTakesTheTypeAndKeepsItsNameItself() throws Exception {
        // Query 27 fails here, so the fw id is taken from the type instead.
        SimInstrument sim = new SimInstrument("TR-2025", 4).fail(27, null, 200);
        DeviceThermoregulator dev = rig.start(sim, DeviceThermoregulator::new);
        // The hyphen in the type becomes an underscore in the fw id.
        assertEquals("TR_2025", dev.getProperties().get("fw-id"));
        rig.send(dev, null, "set-name", "Chiller");
        assertEquals("Chiller", rig.await("name").par().getString());
        Server.await(() -> "Chiller".equals(ConfigSession.getInstance().getDeviceProperty(dev, "name", null)));
        // Nothing was sent to the instrument under 12, so the name is held by the server alone.
        assertNull(sim.lastParams(12));
    }

    @Test
    void photobioreactorsReadTheirThermoregulatorFirmware() throws Exception {
        SimInstrument sim = new SimInstrument("Photobioreactor-25", 5).set(1080, "3.0.1.0");
        assertEquals("3.0.1.0", rig.start(sim, DevicePhotobioreactor25::new).getProperties().get("fw-version-Thermoregulator"));
        // Reading 1080 fails for this unit, so the version falls back to "N/A".
        sim = new SimInstrument("Photobioreactor-ND", 6).fail(1080, null, 200);
        DevicePhotobioreactorND nd = rig.start(sim, DevicePhotobioreactorND::new);
        assertEquals("N/A", nd.getProperties().get("fw-version-Thermoregulator"));
        // On this model the thermoregulator's minimum is 10.0.
        assertEquals(10.0, ServerRig.acc(nd, "thermo.thermo-reg").getMin());
    }
}
