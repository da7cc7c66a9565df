/*
 * Runs a probe device on a simulator with fixed readings for four commands. The tests check that
 * each reading reaches its pm-probes accessory and that settings list the accessories in a fixed
 * order. They also check that two configuration properties change the O2 unit code sent in 1000
 * and add a pH temperature accessory.
 */
package psi.bioreactor.plugin.def.server.probemaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static psi.bioreactor.plugin.def.server.ServerRig.acc;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.sim.SimInstrument;

class DeviceProbeMasterTest {

    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("PMaster", 1).set(1000, 7.9).set(1004, 8.2).set(1002, 6.8).set(1001, 12.5);

    @Test
    void probeReadingsReachTheirAccessories() throws Exception {
        DeviceProbeMaster dev = rig.start(sim, DeviceProbeMaster::new);
        rig.tick(1);
        // Without configuration, 1000 is sent with unit code 3 (mg/l); the second test sets
        // unitIndex 1, which gives code 1 and the unit %air.
        assertEquals(3, sim.lastParams(1000)[0]); // in mg/l
        assertEquals(7.9, acc(dev, "pm-probes.o2-medium").getValue());
        assertEquals(8.2, acc(dev, "pm-probes.o2-medium-ow").getValue());
        assertEquals(6.8, acc(dev, "pm-probes.ph").getValue());
        assertEquals(12.5, acc(dev, "pm-probes.co2-medium").getValue());
        rig.awaitValue("pm-probes.ph", 6.8);

        rig.send(dev, "pm-probes", "get-settings");
        ParBase settings = rig.await("settings").par();
        // The keys come in this fixed order, ph first, not in the order the simulator readings
        // were set.
        assertEquals(String.join(",", settings.getKeys()), "pm-probes.ph,pm-probes.o2-medium,pm-probes.o2-medium-ow,pm-probes.co2-medium");
    }

    @Test
    void configuredO2UnitAndPhTemperature() throws Exception {
        ConfigSession.getInstance().setProperty("device.[PMaster#1].pm-probes.o2-medium.unitIndex", 1);
        ConfigSession.getInstance().setProperty("pmaster.show-ph-temperature", true);
        DeviceProbeMaster dev = rig.start(sim, DeviceProbeMaster::new);
        rig.tick(1);
        assertEquals(1, sim.lastParams(1000)[0]);
        assertEquals("%air", acc(dev, "pm-probes.o2-medium").getUnit());
        // With show-ph-temperature set, a pm-probes.temperature accessory exists and reads 25.0,
        // though the simulator sets no reading for it.
        assertEquals(25.0, acc(dev, "pm-probes.temperature").getValue());
    }
}
