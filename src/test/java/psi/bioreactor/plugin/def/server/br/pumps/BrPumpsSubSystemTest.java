/*
 * Checks the pumps subsystem of a Photobioreactor-041 against the simulated instrument. A user
 * flow takes effect one tick after the pump turns on, and a consumption accessory integrates the
 * flow over time in millilitres. The settings commands for flow, rotation, maximum amount and
 * amount reset reply per pump index, and give error entries for a pump the instrument does not
 * report. Valves are switched through their own accessories. A one-point calibration sets the
 * pump's maximum flow.
 */
package psi.bioreactor.plugin.def.server.br.pumps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.sim.SimInstrument;

class BrPumpsSubSystemTest {

    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 7);

    @Test
    void pumpRunsAtTheUsersFlowAndCountsTheMediumPumped() throws Exception {
        DevicePhotobioreactor041 dev = rig.start(sim, DevicePhotobioreactor041::new);
        // The pump accessory and its consumption counter, which grows from the pump's flow on each
        // tick.
        ServerAccessoryBase<?, ?> pump = ServerRig.acc(dev, "pumps.pump-0"), usage = ServerRig.acc(dev, "pumps.pump-0-consumption");
        rig.send(dev, "pumps.pump-0", "set-value", 600);
        rig.link.flush();
        rig.tick(1); // on, at the flow it had
        assertEquals(100, pump.getValue());
        // By tick 2 the requested 600 is in effect.
        rig.tick(2);
        assertEquals(600, pump.getValue());
        rig.tick(62);
        // The counter is in ml: 100 µl/min for 1 s is 0.1 / 60 ml, and 600 µl/min for 60 s is 0.6
        // ml.
        assertEquals(0.1 / 60 + 0.6, usage.getValue(), 1e-9); // 100 µl/min for a second, then 600 for a minute
    }

    @Test
    void settingsFlowRotationAndAmounts() throws Exception {
        // Mask 0b1011 reports pumps 0, 1 and 3; pump 2 is absent, and pump 3 does not show up in
        // the settings.
        DevicePhotobioreactor041 dev = rig.start(sim.set(1220, 0b1011), DevicePhotobioreactor041::new);
        rig.send(dev, "pumps", "get-settings"); // pump 3 would need the extra pumps licence
        assertEquals("[0, 1]", rig.await("settings").par().getKeys().toString());

        rig.send(dev, "pumps", "set-flow", 0, 250.0);
        rig.flush(dev);
        // One instrument command carries pump, rotation and flow together, so the rotation change
        // is sent with the 250 flow stored by the earlier set-flow.
        rig.send(dev, "pumps", "set-rotation", 0, -1);
        rig.send(dev, "pumps", "set-max-amount", 0, 50);
        rig.send(dev, "pumps", "get-max-amount", 0);
        rig.send(dev, "pumps", "set-reset-amount", 0);
        // Requests for pump 2 come back as error entries (marked #) with null.
        rig.send(dev, "pumps", "get-max-amount", 2);
        rig.send(dev, "pumps", "set-reset-amount", 2);
        rig.flush(dev);
        assertArrayEquals(new Object[] {0, -1, 250.0}, sim.lastParams(1222));
        assertEquals("[[0, 250.0]] [[0, -1]] [[0, 50], [0, 50.0], #[2, \"null\"]] [0, #[2, null]]",
                rig.sent("flow") + " " + rig.sent("rotation") + " " + rig.sent("max-amount") + " " + rig.sent("reset-amount"));
        // The reset amount zeroes the consumption counter.
        assertEquals(0, ServerRig.acc(dev, "pumps.pump-0-consumption").getValue());
    }

    @Test
    void valvesAndCalibration() throws Exception {
        DevicePhotobioreactor041 dev = rig.start(sim, DevicePhotobioreactor041::new);
        rig.send(dev, "pumps.pump-1-valve-2", "set-value", 1);
        rig.link.flush();
        rig.tick(1);
        // Setting valve 2 of pump 1 sends pump 1, valve index 1 and true, and the accessory then
        // reads 1.
        assertArrayEquals(new Object[] {1, 1, true}, sim.lastParams(1225));
        assertEquals(1, ServerRig.acc(dev, "pumps.pump-1-valve-2").getValue());

        // calib-action replies with the key and 0, then the single point {0, 4800} becomes pump
        // 0's max flow and the accessory's maximum.
        rig.send(dev, "pumps", "calib-action", "pumps.pump-0");
        rig.send(dev, "pumps", "calib-set", "pumps.pump-0", "std", new double[][] {{0, 4800}});
        rig.flush(dev);
        assertEquals("[[\"pumps.pump-0\", 0]] [[0, 4800.0]]", rig.sent("calib-action") + " " + rig.sent("max-flow"));
        assertEquals(4800, ServerRig.acc(dev, "pumps.pump-0").getMax());
    }
}
