/*
 * Drives a simulated photobioreactor's fluorescence subsystem through a ServerRig and checks what
 * the server reads, sends and reports. Each test starts a device on a SimInstrument and adjusts
 * either the simulator's preset answers or the accessories' protocol configs. It then advances the
 * server clock with tick and waits for value packets, or inspects the parameters the simulator
 * last received under a code. The shared sim serves only the tests that start the 041 type; the
 * others build their own 25-type simulator.
 */
package psi.bioreactor.plugin.def.server.common.flm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.common.flm.FlrLightPhase;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor25;
import psi.bioreactor.sim.SimInstrument;

class FlmSubSystemCommonTest {

    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 7);
    DevicePhotobioreactor041 dev;

    /**
     * Flushing before the server tick lets commands queued by earlier sends reach the simulator
     * first, and flushing after it brings the tick's answers back before any assertion runs.
     */
    void tick(int sec) throws Exception {
        rig.flush(dev);
        rig.server.tick(sec);
        rig.flush(dev);
    }

    @Test
    void lightsComeFromTheConfigAndFtFmQyAreMeasured() throws Exception {
        SimInstrument pbr25 = new SimInstrument("Photobioreactor-25", 8).setAt(1130, 1, 150, 100, 180, 100); // r: noise
        dev = rig.start(pbr25, DevicePhotobioreactor25::new);
        rig.send(dev, "flm", "get-settings");
        ParBase s = rig.await("settings").par();
        assertEquals("[b, r]", s.get("measuring-lights").getKeys().toString());
        assertEquals("[r, b]", s.get("saturation-lights").get("b").getKeys().toString());
        assertEquals(600, s.get("minQyPeriodSec").getInt());
        tick(1);
        rig.awaitValue("flm.ft-b", 1400);
        rig.awaitValue("flm.fm-b", 2900);
        // The b QY follows from the two readings above: (2900 - 1400) / 2900 = 1500 / 2900, about
        // 0.517.
        rig.awaitValue("flm.qy-b", 1500 / 2900.0);
        // The r readings, preset as noise, yield an error packet for the r QY instead of a value.
        assertEquals("Noise", rig.await(p -> "flm.qy-r".equals(p.target()) && p.isError()).par().getString());
    }

    @Test
    void lightPhaseSetsMeasuringAndSaturationBeforeTheMeasurement() throws Exception {
        SimInstrument pbr25 = new SimInstrument("Photobioreactor-25", 8); // QY of both lights at once
        dev = rig.start(pbr25, DevicePhotobioreactor25::new);
        // Each light gets its own phase, measuring 60 for b and 40 for r, with its first
        // saturation entry set to 1500. Installing it as the running protocol config makes the
        // next tick apply it.
        for (String light : new String[] {"b", "r"}) {
            MeasuringLight ml = ServerRig.acc(dev, "flm.light-" + light);
            FlrLightPhase phase = new FlrLightPhase(ml.getBase());
            phase.getMeasuring().setValue(light.equals("b") ? 60 : 40);
            phase.saturations().iterator().next().getValue().setValue(1500); // r
            ml.setRunningProtoConfig(ProtoConfig.build(false, FlrLightPhase.KEY, phase.getValue(null, null, 0, 0), -1));
        }
        tick(1);
        rig.awaitValue("flm.light-b", 60);
        rig.awaitValue("flm.light-r", 40);
        rig.awaitValue("flm.saturation-b-r", 1500);
        // The simulator keeps only the last parameters per code, so these show what the tick sent
        // after applying both phases.
        assertArrayEquals(new Object[] {0, 1500.0}, pbr25.lastParams(1021));
        assertArrayEquals(new Object[] {1}, pbr25.lastParams(1130));
    }

    @Test
    void changesOnTheInstrumentAreReadBack() throws Exception {
        dev = rig.start(sim, DevicePhotobioreactor041::new);
        sim.setAt(1041, 0, 80, 0, 1023).event(11205, 0);
        rig.awaitValue("flm.light-b", 80);
        // After the instrument reports the change, the next tick sends the saturation again, here
        // with 0.0 as its value.
        sim.event(11204, 0); // saturation r changed on the instrument: set again
        tick(1);
        assertArrayEquals(new Object[] {0, 0.0}, sim.lastParams(1021));
    }

    @Test
    void onA041AQyWaitsTheMinimumPeriodAfterAnyQy() throws Exception {
        dev = rig.start(sim, DevicePhotobioreactor041::new);
        Qy b = ServerRig.acc(dev, "flm.qy-b"), r = ServerRig.acc(dev, "flm.qy-r");
        // Reporting periods of one second let each light try a QY on every tick, so only the
        // minimum period holds them back.
        b.setReportingPeriod(1);
        r.setReportingPeriod(1);
        tick(1);
        sim.set(1130, 800, 100, 1500, 100); // QY 0.5 from now on
        // A QY was measured at second 1 on the earlier readings, so with the 600 s minimum the
        // next may run no sooner than second 601. At 600 neither light shows the new 0.5; at 601
        // one of them does.
        tick(2);
        tick(600);
        assertFalse(b.getValue() == 0.5 || r.getValue() == 0.5);
        tick(601);
        assertTrue(b.getValue() == 0.5 || r.getValue() == 0.5);
    }
}
