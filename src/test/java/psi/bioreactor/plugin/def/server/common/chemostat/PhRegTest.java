/*
 * Checks the pH regulators of the chemostat subsystem on a Photobioreactor-041. The device is
 * started with the chemostat appended to the default subsystems and the sensor config set to use
 * one reading per 60 s. Acid is dosed through pump 1 while the pH is above the target and stops
 * once it falls a margin below it. Base is dosed through pump 2 while the pH is below the target,
 * holding inside a band up to 2 % above it. While the probe cannot be read, a regulator doses
 * nothing and reports "No pH sensor"; once the reads succeed again, the error clears.
 */
package psi.bioreactor.plugin.def.server.common.chemostat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.common.chemostat.PhConstantPhase;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.sim.SimInstrument;

class PhRegTest {

    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 7);
    DevicePhotobioreactor041 dev;

    /** The device with the licensed chemostat, its regulators using the last pH reading. */
    void start() throws Exception {
        dev = rig.start(sim, (info, list) -> new DevicePhotobioreactor041(info, list) {
            @Override
            protected void initSubSystems() {
                super.initSubSystems();
                // The chemostat is added after the default subsystems, so the probes and pumps it
                // relies on are present.
                addSubSystem(new ChemostatSubSystem(this));
            }
        });
        // One measure per 60 s with weight 1.0 makes the regulators act on the last pH reading
        // alone.
        rig.send(dev, "chemostat", "set-sensor-config", Map.of("mode", 0, "measures", 1, "seconds", 60, "weight", 1.0));
        rig.flush(dev);
    }

    @Test
    void acidIsDosedWhileThePhIsAboveTheTarget() throws Exception {
        start();
        PhConstantPhase phase = new PhConstantPhase(); // pump mode
        phase.getScalar().setValue(6.5);
        ServerAccessoryBase<?, ?> reg = ServerRig.acc(dev, "chemostat.ph-reg-acid"), pump = ServerRig.acc(dev, "pumps.pump-1");
        // The phase value is built for this regulator and installed as its running protocol,
        // making 6.5 the target.
        reg.setRunningProtoConfig(ProtoConfig.build(false, PhConstantPhase.KEY, phase.getValue(null, reg.getBase(), 0, 0), -1));
        sim.set(1150, 7.2);
        // 7.2 is above the 6.5 target, so acid is dosed through pump 1 at 100.
        rig.ticks(1, 3);
        assertEquals(100, pump.getValue());
        assertEquals(6.5, reg.getValue());
        sim.set(1150, 6.3); // 2 % below the target: enough
        rig.ticks(61, 63);
        // 6.3 is below 6.5 * 0.98 = 6.37, so the acid pump stops.
        assertTrue(Double.isNaN(pump.getValue()));
        sim.set(1150, 7.2);
        rig.ticks(121, 123);
        assertEquals(100, pump.getValue());
        sim.fail(1150, null, 302); // the probe is no longer read: its last reading doses no more
        rig.ticks(181, 183);
        // The error is set and the pump stopped instead of the 7.2 last read keeping it on.
        assertEquals("No pH sensor", reg.getBase().getError());
        assertTrue(Double.isNaN(pump.getValue()));
    }

    @Test
    void baseIsDosedOnlyWhileTheProbeReadsBelowTheTarget() throws Exception {
        start();
        rig.send(dev, "chemostat.ph-reg-base", "set-value", 7.5);
        rig.send(dev, "chemostat", "get-settings");
        rig.flush(dev);
        sim.set(1150, 7.2).fail(1150, null, 302); // no probe
        rig.ticks(1, 3);
        ServerAccessoryBase<?, ?> reg = ServerRig.acc(dev, "chemostat.ph-reg-base"), pump = ServerRig.acc(dev, "pumps.pump-2");
        assertTrue(Double.isNaN(pump.getValue()));
        assertEquals("No pH sensor", reg.getBase().getError());
        // The settings reply shows range 0 and the sensor config sent in start.
        assertEquals("[{range=0, sensor-config={mode=0, measures=1, seconds=60, weight=1.0}}]", rig.sent("settings"));
        // With code 0 the next read at 61 s succeeds: 7.2 is below 7.5, so pump 2 runs and the
        // error clears.
        sim.fail(1150, null, 0);
        rig.ticks(61, 63);
        assertEquals(100, pump.getValue());
        assertNull(reg.getBase().getError());
    }

    @Test
    void baseDosingHoldsInsideTheBandWhileTheProbeIsReadOnItsDefaultPeriod() throws Exception {
        start();
        rig.send(dev, "chemostat.ph-reg-base", "set-value", 7.6); // on below 7.6, off at 7.752
        rig.flush(dev);
        ServerAccessoryBase<?, ?> reg = ServerRig.acc(dev, "chemostat.ph-reg-base"), pump = ServerRig.acc(dev, "pumps.pump-2");
        sim.set(1150, 7.3);
        rig.ticks(1, 3);
        assertEquals(100, pump.getValue());
        sim.set(1150, 7.7); // the next reading is inside the band: the pump stays on
        // Up to tick 150 the pump holds, because 7.7 stays under the 7.6 * 1.02 = 7.752 off point.
        rig.ticks(4, 150);
        assertEquals(100, pump.getValue());
        assertNull(reg.getBase().getError());
    }
}
