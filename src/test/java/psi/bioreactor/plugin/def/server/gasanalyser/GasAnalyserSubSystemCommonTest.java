/*
 * Checks the gas analyser subsystem shared by the GasAnalyser and GasAnalyser-N device types.
 * Tests preset simulator readings, start a device with ServerRig and send subsystem requests
 * through send, which also flushes. They read results through value or through the packets the rig
 * recorded. dev holds whichever device type the test started, so the helpers work for both.
 */
package psi.bioreactor.plugin.def.server.gasanalyser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.gasanalysern.DeviceGasAnalyserN;
import psi.bioreactor.plugin.def.server.gasanalysers.DeviceGasAnalyser;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.sim.SimInstrument;

class GasAnalyserSubSystemCommonTest {

    static final String SYS = GasAnalyserSubSystemCommon.KEY;
    final ServerRig rig = new ServerRig();
    final SimInstrument simN = new SimInstrument("GasAnalyser-N", 6);
    Device<?, ?> dev;

    /**
     * Flushing after each send makes the reply available to rig.sent and brings the simulator
     * state up to date before the caller asserts on it.
     */
    void send(String op, Object... params) throws Exception {
        rig.send(dev, SYS, op, params);
        rig.flush(dev);
    }

    double value(String key) {
        return ServerRig.acc(dev, SYS + "." + key).getValue();
    }

    @Test
    void readingsAndSettingsReachTheAccessories() throws Exception {
        SimInstrument sim = new SimInstrument("GasAnalyser", 5);
        sim.set(1010, 412.0).set(1170, 20.9).set(1045, 101.3).set(1041, 150.0).set(1000, 0.25);
        dev = rig.start(sim, DeviceGasAnalyser::new);
        // The three settings go out before the tick, so the tick's read-back includes them.
        rig.send(dev, SYS + ".flow-reg", "set-value", 300);
        rig.send(dev, SYS + ".intake-pwm", "set-value", 50);
        rig.send(dev, SYS + ".bubble-reg", "set-value", "on");
        rig.flush(dev);
        rig.tick(1);
        String[] keys = {"co2-air", "o2-air", "pressure", "crit-pressure", "flow-sens", "flow-reg", "intake-pwm", "bubble-reg"};
        double[] values = new double[keys.length];
        for (int i = 0; i < keys.length; i++)
            values[i] = value(keys[i]);
        // Readings arrive unchanged except the flow sensor, whose 0.25 reads as 250.0, and the
        // bubble regulator set on, which reads 1.0. The flow target of 300 reaches the simulator
        // as 0.3, and the intake 50 arrives unchanged.
        assertEquals("[412.0, 20.9, 101.3, 150.0, 250.0, 300.0, 50.0, 1.0]", java.util.Arrays.toString(values));
        assertEquals("[0.3] [50]", "[" + sim.state(1001)[0] + "] [" + sim.state(1140)[0] + "]");

        send("get-settings");
        ParBase s = rig.await("settings").par();
        assertEquals(10, s.getArray().length); // each accessory, chamber current and target
        assertEquals(0.0, s.get("chamber-target").getDouble());
    }

    @Test
    void analyserNHasNoCriticalPressure() throws Exception {
        dev = rig.start(simN.set(1010, 380.0), DeviceGasAnalyserN::new);
        rig.tick(1);
        assertEquals(380.0, value("co2-air"));
        // The N type builds no critical-pressure accessory.
        assertFalse(dev.accessories().stream().anyMatch(a -> a.getKey().endsWith("crit-pressure")));
    }

    @Test
    void chamberTargetAndCurrent() throws Exception {
        dev = rig.start(simN.set(1054, 30.0).set(1052, 28.5), DeviceGasAnalyserN::new);
        send("get-chamber-target");
        send("set-chamber-target", 35.5);
        // The get reply carries the preset 30.0 and the set reply 35.5, which also lands in the
        // simulator.
        assertEquals("[30.0, 35.5]", rig.sent("chamber-target"));
        assertEquals(35.5, simN.state(1054)[0]);

        rig.tick(30); // asked at most once a minute
        assertNull(simN.lastParams(1052));
        rig.tick(60);
        send("get-chamber-current");
        // Two chamber-current packets come back, both with the preset 28.5.
        assertEquals("[28.5, 28.5]", rig.sent("chamber-current"));
    }

    @Test
    void calibration() throws Exception {
        dev = rig.start(simN, DeviceGasAnalyserN::new);
        String co2 = SYS + ".co2-air";
        send("calib-start", co2, "std");
        send("calib-get", co2, "std");
        send("calib-set", SYS + ".co2-medium", "std", new Object[] {new Object[] {1, 2}});
        send("calib-end", co2, "std");
        // Reading co2-air's calibration yields a null third item, and setting one for an accessory
        // that does not exist is refused by name. calib-start and calib-end send nothing back,
        // since only two calib packets exist.
        assertEquals("[[\"" + co2 + "\", \"std\", null]] [#\"No such accessory gas-analyser.co2-medium\"]",
                rig.sent("calib-get") + " " + rig.sent("calib-set"));
        assertEquals(2, rig.packets.stream().filter(p -> p.op().startsWith("calib")).count());
    }
}
