/*
 * Tests the gas mixer subsystem on a simulated GasMixer: settings and mode, flows sent per valve
 * and measured back, flow deviation warnings, the CO2-in-air correction, and the instrument's own
 * settings being overridden. Helpers address either the subsystem or one of its accessories and
 * flush after each request. tick returns the last valve target the simulator received, so a test
 * can assert the tick's output directly.
 */
package psi.bioreactor.plugin.def.server.gasmixer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.core.gasmixer.GasType;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class GasMixerSubSystemTest {

    static final String SYS = GasMixerSubSystem.KEY;
    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("GasMixer", 3);
    DeviceGasMixer dev;

    /**
     * A null target addresses the subsystem itself; any other target is appended to its key.
     */
    void send(String target, String op, Object... params) throws Exception {
        rig.send(dev, target == null ? SYS : SYS + "." + target, op, params);
        rig.flush(dev);
    }

    double value(String key) {
        return ServerRig.acc(dev, SYS + "." + key).getValue();
    }

    /** The valve target (l/min) the tick sent last (the last valve's). */
    double tick(int sec) throws Exception {
        rig.tick(sec);
        return (double) sim.lastParams(1013)[1];
    }

    @Test
    void settingsAndFlowMode() throws Exception {
        dev = rig.start(sim, DeviceGasMixer::new);
        send(null, "get-settings");
        ParBase s = rig.await("settings").par();
        // The settings reply is positional. Item 0 is the mode, and item 2 maps each accessory to
        // items whose first is the gas type.
        assertEquals(0, s.getItem(0).getInt()); // absolute
        assertEquals(3, s.getItem(1).getInt()); // the instrument has no valve 3
        assertEquals(GasType.GAS_CO2.ordinal(), s.getItem(2).get("reg-2").getItem(0).getInt());
        assertEquals(20, s.getItem(2).get("reg-2").getItem(2).getDouble());
        assertEquals(GasType.GAS_N2.ordinal(), s.getItem(2).get("sens-1").getItem(0).getInt());
        assertFalse(s.getItem(3).getBool());
        assertEquals(0, s.getItem(4).getDouble());
        assertEquals(5, s.getItem(5).getInt());

        // Setting the same mode twice makes the second request an error, and the get reply
        // follows. In mode 1 valve-2-reg is in ppm, and the stored mode reads false.
        send(null, "set-mode", 1);
        send(null, "set-mode", 1);
        send(null, "get-mode");
        assertEquals("[1, #\"Mode already set\", 1]", rig.sent("mode"));
        assertEquals("ppm", ServerRig.acc(dev, SYS + ".valve-2-reg").getUnit());
        assertEquals("false", ConfigSession.getInstance().getProperty("device.[GasMixer#3].gas-mixer.mode", null));
    }

    @Test
    void percentMixIsSentOnTheNextTickAndMeasuredFlowsComeBack() throws Exception {
        dev = rig.start(sim, DeviceGasMixer::new);
        send(null, "set-mode", 1);
        send("flow-reg", "set-value", 500);
        send("valve-0-reg", "set-value", 98);
        // With a 500 ml/min total, valve 2 at 20000 ppm is 2 % of the flow: 500 * 0.02 = 10
        // ml/min, sent as 0.01 l/min. The measured 0.0098 l/min is 9.8 / 500 = 1.96 %, so it reads
        // 19600 ppm, and the total flow of 0.5 reads 500.
        send("valve-2-reg", "set-value", 20000); // ppm
        sim.set(1040, 0.5).setAt(1010, 2, 0.0098, 0);
        assertEquals(0.01, tick(1), 1e-9); // 2 % of 500 ml/min
        assertEquals(19600, value("valve-2-sens"));
        assertEquals(500, value("flow-sens"));
    }

    @Test
    void measuredFlowOffByMoreThanTheWarningPercentWarns() throws Exception {
        dev = rig.start(sim, DeviceGasMixer::new);
        // The warning percent is echoed back and written to the simulator.
        send(null, "set-flow-warn", 10);
        assertEquals("[10]", rig.sent("flow-warn"));
        assertEquals(10, sim.state(1050)[0]);
        send("valve-0-reg", "set-value", 200);
        sim.setAt(1010, 0, 0.185, 0); // 7.5 % off
        assertEquals(0.2, tick(1), 1e-9);
        // The 200 ml/min target is sent as 0.2 l/min. The measured 0.185 reads 185, which is 7.5 %
        // below the target and inside the 10 % limit.
        assertEquals(185, value("valve-0-sens"));
        for (int sec : new int[] {2, 61, 70})
            rig.tick(sec);
        sim.setAt(1010, 0, 0.15, 0.2); // 25 % off
        // At 150 against 200, 25 % off, no valve #0 warning exists after seconds 121 and 122, but
        // one does after 182.
        rig.tick(121);
        rig.tick(122);
        assertTrue(rig.server.getNotifications().stream().noneMatch(n -> n.contains("#0")));
        rig.tick(182);
        assertTrue(rig.server.getNotifications().stream().anyMatch(n -> n.startsWith("experiment/WARNING: GM valve #0")));
    }

    @Test
    void co2InAirChangesWhatTheCo2ValveIsAskedFor() throws Exception {
        dev = rig.start(sim, DeviceGasMixer::new);
        send(null, "set-mode", 1);
        send(null, "set-co2-in-air-mode", true);
        send(null, "set-co2-in-air-ppm", 400);
        assertEquals("[true] [400.0]", rig.sent("co2-in-air-mode") + " " + rig.sent("co2-in-air-ppm"));
        assertEquals(400.0, sim.state(1072)[0]);
        send("flow-reg", "set-value", 500);
        send("valve-1-reg", "set-value", 98); // N2: the air
        send("valve-2-reg", "set-value", 20000);
        // With 400 ppm of CO2 in the air, the CO2 valve supplies only what the air lacks: 0.5 *
        // (0.02 - 0.0004) / (1 - 0.0004) ≈ 0.009804 l/min, instead of 0.01.
        double co2L = 0.5 * (0.02 - 0.0004) / (1 - 0.0004);
        assertEquals(co2L, tick(1), 1e-9);
        assertEquals(co2L, tick(2), 1e-9); // not compounded
    }

    @Test
    void instrumentModeAndCo2InAirRules() throws Exception {
        sim.set(1000, 1).set(1070, true).setAt(1020, 2, 0.02, 2, 2); // own mode 1, own CO2 in air on, no CO2 valve
        dev = rig.start(sim, DeviceGasMixer::new);
        rig.flush(dev);
        // Start-up overrides the instrument's own mode and CO2-in-air settings, leaving 0, false
        // and 0.0.
        assertEquals("[0] [false] [0.0]", "[" + sim.state(1000)[0] + "] [" + sim.state(1070)[0] + "] [" + sim.state(1072)[0] + "]");
        sim.set(1000, 1).event(11403); // changed by hand: put back to 0
        rig.flush(dev);
        assertTrue(rig.await("mode-changed").par().getString().endsWith("the software will gain the control again."));
        assertEquals(0, sim.state(1000)[0]);

        // Without a CO2 valve the CO2-in-air mode cannot be set.
        send(null, "set-co2-in-air-mode", true);
        assertEquals("[#\"Not configurable\"]", rig.sent("co2-in-air-mode"));
    }
}
