/*
 * Checks the probes subsystem of a Photobioreactor-041 against the simulated instrument. Readings
 * staged in the sim reach the H2, pH and CO2 accessories on a tick. The pH accessory can also be
 * switched to raw readings. A per-probe measurement setting reaches the read command. Calibrations
 * sent as points are turned into constants, which are compared with what the sim stores. A
 * calibration type a probe lacks is rejected. A calibration the instrument refuses leaves the
 * previous constant in place.
 */
package psi.bioreactor.plugin.def.server.br.probes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.sim.SimInstrument;

class ProbesSubSystemTest {

    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 7);

    /**
     * Converts the sim's stored parameters under the given id to doubles, so constants can be
     * compared with a tolerance whatever numeric type they were sent as.
     */
    double[] consts(int getId) {
        return Arrays.stream(sim.state(getId)).mapToDouble(o -> ((Number) o).doubleValue()).toArray();
    }

    @Test
    void readingsReachTheirAccessories() throws Exception {
        DevicePhotobioreactor041 dev = rig.start(sim.set(1050, 1), DevicePhotobioreactor041::new); // H2 polarity
        sim.set(1140, 3.5).set(1150, 6.8).set(1250, 42.0).set(1151, -12.5);
        rig.server.tick(1);
        rig.awaitValue("probes.h2", 3.5);
        rig.awaitValue("probes.ph", 6.8);
        rig.awaitValue("probes.co2-medium", 42.0);

        // The third item, true, selects raw mode; the settings show false there by default.
        ServerRig.acc(dev, "probes.ph").deserialize(ParSequence.newVA(-1, -1, true)); // raw pH from now on
        // At 61 s the pH is read again, and both ph-raw and ph carry the raw reading staged at
        // 1151.
        rig.server.tick(61);
        rig.awaitValue("probes.ph-raw", -12.5);
        rig.awaitValue("probes.ph", -12.5);
    }

    @Test
    void settingsAndMeasurementAveraging() throws Exception {
        DevicePhotobioreactor041 dev = rig.start(sim, DevicePhotobioreactor041::new);
        rig.send(dev, "probes", "get-settings");
        ParBase s = rig.await("settings").par();
        assertEquals(0, s.get("o2h2-mode").getInt());
        assertFalse(s.get("probes.ph").getItem(2).getBool()); // not raw

        // The repeats setting is sent to the instrument as the first parameter of the pH read once
        // a tick runs.
        rig.send(dev, "probes.ph", "set-uconfig", Map.of("repeats", 9));
        rig.await("uconfig");
        rig.tick(1);
        assertEquals(9, sim.lastParams(1150)[0]);
    }

    /**
     * Waits for the calib-set reply matching both the key and the type, so replies to other probes
     * or types are skipped.
     */
    ServerRig.Packet calibrate(DevicePhotobioreactor041 dev, String key, String type, double[][] points) throws Exception {
        rig.send(dev, "probes", "calib-set", key, type, points);
        return rig.await(p -> p.op().equals("calib-set") && p.par().getItem(0).getString().equals(key)
                && p.par().getItem(1).getString().equals(type));
    }

    @Test
    void calibrationOfEachProbeIsComputedAndStored() throws Exception {
        DevicePhotobioreactor041 dev = rig.start(sim, DevicePhotobioreactor041::new);
        rig.send(dev, "probes", "calib-start");
        sim.set(1151, 100.0);
        // calib-action replies with the current raw reading, 100.0, for use as a calibration
        // point.
        rig.send(dev, "probes", "calib-action", "probes.ph");
        assertEquals(100.0, rig.await("calib-action").par().getItem(1).getDouble());

        // Two points give slope (5 - 7) / (100 - 0) = -0.02 and intercept 7.
        calibrate(dev, "probes.ph", "std", new double[][] {{0, 7}, {100, 5}});
        assertArrayEquals(new double[] {-0.02, 7}, consts(1152), 1e-9);
        // Slope 21 / 50 = 0.42, followed by two zero constants.
        calibrate(dev, "probes.o2", "std", new double[][] {{0, 0}, {50, 21}});
        assertArrayEquals(new double[] {0.42, 0, 0}, consts(1143), 1e-9);
        // Three collinear points give slope 0.1 / 10 = 0.01 and intercept 1 - 20 * 0.01 = 0.8.
        calibrate(dev, "probes.o2", "temp", new double[][] {{20, 1}, {30, 1.1}, {40, 1.2}});
        assertArrayEquals(new double[] {0.8, 0.01}, consts(1141), 1e-9);
        // The points fit y = 10 * e^x, stored as exponent factor 1 and multiplier 10.
        calibrate(dev, "probes.co2-medium", "std", new double[][] {{0, 10}, {1, 10 * Math.E}});
        assertArrayEquals(new double[] {1, 10}, consts(1251), 1e-9);
        rig.send(dev, "probes", "calib-end");

        rig.send(dev, "probes", "calib-get", "probes.o2", "temp");
        // The third item holds the temp constants; its second entry is the slope 0.01 stored
        // above.
        assertEquals(0.01, rig.await("calib-get").par().getItem(2).getItem(1).getDouble(), 1e-9);
        rig.send(dev, "probes", "calib-set", "probes.ph", "temp", new double[][] {{20, 7}}); // pH has no temperature calibration
        assertTrue(rig.await(p -> p.isError() && p.op().equals("calib-set")).par().getString().contains("temp"));

        O2H2Sensor o2 = ServerRig.acc(dev, "probes.o2");
        assertEquals(0.42, o2.getR0(), 1e-9);
        sim.fail(1144, null, 302); // the instrument refuses the next one: R0 stays
        // Clearing the packets keeps the await from matching the earlier successful o2 std reply.
        rig.packets.clear();
        // 42 / 50 would give 0.84, but the refusal makes the reply an error and R0 stays 0.42.
        assertTrue(calibrate(dev, "probes.o2", "std", new double[][] {{0, 0}, {50, 42}}).isError());
        rig.flush(dev);
        assertEquals(0.42, o2.getR0(), 1e-9);
    }
}
