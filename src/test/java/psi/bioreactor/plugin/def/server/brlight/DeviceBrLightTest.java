/*
 * Checks that a BRLight device sends an actinic light value as a share of the DAC range and reads
 * back a change made on the device itself after the instrument's event.
 */
package psi.bioreactor.plugin.def.server.brlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static psi.bioreactor.plugin.def.server.ServerRig.acc;

import org.junit.jupiter.api.Test;

import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.sim.SimInstrument;

class DeviceBrLightTest {

    @Test
    void lightsAreSetAndReadBack() throws Exception {
        ServerRig rig = new ServerRig();
        SimInstrument sim = new SimInstrument("BRLight", 8);
        DeviceBrLight dev = rig.start(sim, DeviceBrLight::new);
        rig.send(dev, "actinic-lights.light-b", "set-value", 40);
        rig.link.flush();
        // The value is queued until tick 1, and tick 2 follows so the state has been read back.
        rig.tick(1);
        rig.tick(2);
        assertEquals(40.0, acc(dev, "actinic-lights.light-b").getValue());
        assertEquals(1, sim.lastParams(1003)[0]);
        assertEquals(400.0, ((Number) sim.lastParams(1003)[1]).doubleValue()); // 40 % of the DAC range

        // 250 of the same range of 1000 is 25 %, which light-r reports after event 11001 for
        // channel 0.
        sim.setAt(1001, 0, true, 250, 0, 0.0, 0.0); // changed on the device itself
        sim.event(11001, 0);
        rig.awaitValue("actinic-lights.light-r", 25);
    }
}
