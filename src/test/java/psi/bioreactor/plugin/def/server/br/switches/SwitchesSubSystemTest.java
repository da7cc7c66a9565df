/*
 * Checks the switches subsystem of a Photobioreactor-041 with two switches: switch 0 a valve and
 * switch 1 a pump. The instrument reports the switch states as a bit mask, which the device maps
 * to accessory values. Setting both on rewrites that mask. The pump's medium usage is integrated
 * from its configured flow. The settings commands reply per switch index and give error entries
 * for the valve, which pumps nothing.
 */
package psi.bioreactor.plugin.def.server.br.switches;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.sim.SimInstrument;

class SwitchesSubSystemTest {

    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 7);

    /** Switch 0 a valve (the default on this type), switch 1 a pump; the instrument reports the switches' mask. */
    DevicePhotobioreactor041 start(int mask) throws Exception {
        // The config has to be set before start: two switches, with only switch 1 changed to a
        // pump.
        ConfigSession.getInstance().setProperty("device.[Photobioreactor-041#7].switches-count", 2);
        ConfigSession.getInstance().setProperty("device.[Photobioreactor-041#7].switches.1.mode", "pump");
        return rig.start(sim.set(1070, mask), DevicePhotobioreactor041::new);
    }

    @Test
    void switchesAreReadAndSetAndTheSwitchPumpCountsItsMedium() throws Exception {
        DevicePhotobioreactor041 dev = start(0b01); // valve closed (reverted), pump off
        ServerAccessoryBase<?, ?> valve = ServerRig.acc(dev, "switches.valve-0"), pump = ServerRig.acc(dev, "switches.pump-1");
        // Both read NaN: a closed valve and an idle pump both count as off.
        assertTrue(Double.isNaN(valve.getValue()) && Double.isNaN(pump.getValue()));

        rig.send(dev, "switches.valve-0", "set-value", "on");
        rig.send(dev, "switches.pump-1", "set-value", "on");
        // The flow of 30 ml/min for switch 1 is what the usage counter integrates.
        rig.send(dev, "switches", "set-flow", 1, 30.0);
        rig.link.flush();
        rig.tick(1);
        // Bit 0 clears because the valve's line is reverted, and bit 1 sets for the pump.
        assertEquals(0b10, sim.state(1070)[0]); // the valve opens with its line off
        assertEquals(1, valve.getValue());
        assertEquals(1, pump.getValue());
        rig.tick(61);
        // The usage accessory is found by type rather than by key.
        ServerAccessoryBase<?, ?> usage = dev.accessories().stream().filter(a -> a instanceof SwitchPumpMediumUsage).findFirst().get();
        // 30 ml/min over the 60 s from tick 1 to 61 gives 30 ml.
        assertEquals(30, usage.getValue(), 1e-9); // 30 ml/min for a minute

        rig.send(dev, "switches", "set-reset-amount", 1);
        rig.flush(dev);
        assertEquals(0, usage.getValue());
        // The flow reply echoes the switch index and flow; the reset reply echoes index 1.
        assertEquals("[[1, 30.0]] [1]", rig.sent("flow") + " " + rig.sent("reset-amount"));
    }

    @Test
    void settingsAndAmounts() throws Exception {
        DevicePhotobioreactor041 dev = start(0b10);
        rig.send(dev, "switches", "get-settings");
        rig.send(dev, "switches", "set-max-amount", 1, 40);
        rig.send(dev, "switches", "get-max-amount", 1);
        rig.send(dev, "switches", "get-max-amount", 0); // a valve pumps nothing
        rig.send(dev, "switches", "set-reset-amount", 0);
        rig.flush(dev);
        // For switch 0, the valve, both max-amount and reset-amount return error entries with
        // null.
        assertEquals("[[2, 3, [[true, 0.0], [false, 100.0]]]] [[1, 40], [1, 40.0], #[0, \"null\"]] [#[0, \"null\"]]",
                rig.sent("settings") + " " + rig.sent("max-amount") + " " + rig.sent("reset-amount"));
    }
}
