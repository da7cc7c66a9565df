/*
 * Checks that the level subsystem of a Photobioreactor-25 drives two switch pumps from the vessel
 * and barrel levels staged in the simulated instrument. Each test configures switch 0 as the
 * in-flow pump and switch 1 as the out-flow pump, starts the device, then advances server ticks.
 * It then reads the pump values and the regulator value, where NaN means the pump is off. The
 * tests cover a low vessel level, which pumps in only after the sensors settle, and a critical
 * level, which pumps out at once. They also cover an empty barrel, which stops the in-flow and
 * raises one alert, and the instrument alarm events.
 */
package psi.bioreactor.plugin.def.server.br.level;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor25;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.sim.SimInstrument;

class LevelSubSystemTest {

    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-25", 7);
    DevicePhotobioreactor25 dev;

    /** Switch pumps 0 (in-flow) and 1 (out-flow); the vessel and barrel levels the instrument reports. */
    ServerAccessoryBase<?, ?> start(int vessel, int barrel) throws Exception {
        // Each entry is split at '=' into a device-scoped config key and its value, so both
        // switches are pumps before the device reads its config; this has to happen before
        // rig.start.
        for (String p : new String[] {"switches-count=2", "switches.0.mode=pump", "switches.1.mode=pump"})
            ConfigSession.getInstance().setProperty("device.[Photobioreactor-25#7]." + p.split("=")[0], p.split("=")[1]);
        // The sim's readings are staged before start, so the first poll already sees them; the
        // vessel regulator accessory is returned for the value checks.
        dev = rig.start(sim.setAt(1211, 0, vessel).setAt(1211, 1, barrel), DevicePhotobioreactor25::new);
        return ServerRig.acc(dev, "levels.vessel-reg");
    }

    /**
     * The in-flow pump on switch 0: it reads 1 while pumping and NaN while off.
     */
    double in() {
        return ServerRig.acc(dev, "switches.pump-0").getValue();
    }

    double out() {
        return ServerRig.acc(dev, "switches.pump-1").getValue();
    }

    @Test
    void lowVesselLevelPumpsMediumInOnceStable() throws Exception {
        ServerAccessoryBase<?, ?> reg = start(0, 1);
        rig.ticks(1, 17); // the sensors wait 16 s for the level to settle
        // Up to second 17 the level is not yet taken as stable, so the in-flow pump has not
        // started.
        assertTrue(Double.isNaN(in()));
        rig.ticks(18, 19);
        // By second 19 the regulator reports 1 (pump in), only the in-flow pump runs, and the
        // out-flow pump stays off.
        assertEquals(1, reg.getValue());
        assertEquals(1, in());
        assertTrue(Double.isNaN(out()));
        rig.send(dev, "levels", "get-settings");
        rig.flush(dev);
        // With nothing configured, the level subsystem replies with a single empty settings map.
        assertEquals("[{}]", rig.sent("settings"));
    }

    @Test
    void criticalVesselLevelPumpsOutAtOnce() throws Exception {
        // A vessel reading of 3 is acted on without the settling wait: by second 2 the regulator
        // is -1 and the out-flow pump runs, while the in-flow pump stays off.
        ServerAccessoryBase<?, ?> reg = start(3, 1);
        rig.ticks(1, 2);
        assertEquals(-1, reg.getValue());
        assertEquals(1, out());
        assertTrue(Double.isNaN(in()));
        assertEquals("Critical", ServerRig.acc(dev, "levels.level-vessel").getBase().getError());
    }

    @Test
    void emptyBarrelStopsTheInFlowAndAlertsOnce() throws Exception {
        ServerAccessoryBase<?, ?> reg = start(0, 1);
        rig.ticks(1, 19);
        assertEquals(1, in());
        // The barrel empties only after the in-flow has started, so the stop is seen as a change
        // from 1 to NaN.
        sim.setAt(1211, 1, 0);
        rig.ticks(20, 45);
        assertTrue(Double.isNaN(in()));
        assertEquals("No medium in barrel", reg.getBase().getError());
        // Counting the matching notifications checks that the alert is raised once and not again
        // on every later tick up to 45.
        assertEquals(1, rig.server.getNotifications().stream().filter(n -> n.endsWith("No medium in barrel")).count());
    }

    @Test
    void instrumentAlarmsReachTheUsers() throws Exception {
        start(1, 1);
        // The event mask has two bits set; it yields one packet each for low-water and
        // level-sensor-error, each with a null parameter, and two user notifications.
        sim.event(11004, 0b110);
        rig.flush(dev);
        assertEquals("[null] [null]", rig.sent("low-water") + " " + rig.sent("level-sensor-error"));
        assertEquals(2, rig.server.getNotifications().size());
    }
}
