/*
 * Drives a simulated pump through its pumps-2 sub-system and checks each step. The flow and
 * rotation set by packets are answered and reach the simulator state. A set-value runs the pump,
 * and the medium used accumulates per tick until set-reset-amount clears it.
 */
package psi.bioreactor.plugin.def.server.ppump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static psi.bioreactor.plugin.def.server.ServerRig.acc;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.sim.SimInstrument;

class DevicePeristalticPumpTest {

    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("PeristalticPump", 2);

    /**
     * Returns the parameter of the first packet with this target and op.
     */
    ParBase await(String target, String op) throws Exception {
        return rig.await(p -> target.equals(p.target()) && p.op().equals(op)).par();
    }

    @Test
    void pumpRunsFromAUserValueAndCountsTheMediumUsed() throws Exception {
        DevicePeristalticPump dev = rig.start(sim, DevicePeristalticPump::new);
        rig.send(dev, "pumps-2", "get-settings");
        assertEquals(1, await("pumps-2", "settings").get("0").get("rotation").getInt());
        // The flow and rotation take the pump index 0 first; the simulator's 1000 state keeps
        // rotation at index 0 and flow at index 2.
        rig.send(dev, "pumps-2", "set-flow", 0, 600.0);
        rig.send(dev, "pumps-2", "set-rotation", 0, -1);
        assertEquals(600.0, await("pumps-2.pump", "flow").getItem(1).getDouble());
        assertEquals(-1, await("pumps-2.pump", "rotation").getItem(1).getInt());
        assertEquals(600.0, sim.state(1000)[2]);
        assertEquals(-1, sim.state(1000)[0]);

        rig.send(dev, "pumps-2.pump", "set-value", 600);
        rig.link.flush();
        rig.tick(1);
        assertEquals(true, sim.state(1000)[1]);
        assertEquals(600.0, acc(dev, "pumps-2.pump").getValue());
        // From tick 1 to tick 61 is 60 s at 600 µl/min, so 600 µl, read as 0.6; the delta absorbs
        // floating-point error.
        rig.tick(61); // a minute at 600 µl/min
        assertEquals(0.6, acc(dev, "pumps-2.pump-consumption").getValue(), 1e-9);

        rig.send(dev, "pumps-2", "set-max-amount", 0, 50);
        rig.send(dev, "pumps-2", "get-max-amount", 0);
        assertEquals(50, await("pumps-2", "max-amount").getItem(1).getInt());
        // The reset is answered with 0, and the consumption is back to 0.0.
        rig.send(dev, "pumps-2", "set-reset-amount", 0);
        assertEquals(0, await("pumps-2", "reset-amount").getInt());
        assertEquals(0.0, acc(dev, "pumps-2.pump-consumption").getValue());
    }

}
