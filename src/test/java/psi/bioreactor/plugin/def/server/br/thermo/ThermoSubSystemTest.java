/*
 * Checks the thermoregulator and temperature sensor of a Photobioreactor-041 against the simulated
 * instrument. The tests start the device, set a 30 degree target and advance ticks, flushing after
 * each one. They check that the target and limits reach the instrument and that a sensor failure
 * makes the regulator resend its settings. They check that a regulator event reads the settings
 * again and drops the user's value. Stored calibration is restored only by the Thermoregulator
 * backup, and a sensor far from the target warns once the time threshold passes.
 */
package psi.bioreactor.plugin.def.server.br.thermo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.protocol.ProtoConfig;

import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.plugin.def.server.common.thermo.ThermoSensor;
import psi.bioreactor.sim.SimInstrument;

class ThermoSubSystemTest {

    static final String REG = "thermo.thermo-reg", SENS = "thermo.temperature";
    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 7);
    DevicePhotobioreactor041 dev;

    /**
     * Flushes after every tick so that packets from one tick are handled before the next tick
     * runs.
     */
    void ticks(int... secs) throws Exception {
        for (int s : secs) {
            rig.server.tick(s);
            rig.flush(dev);
        }
    }

    /** Starts the device and switches the regulator on at 30 degrees. */
    void startAt30() throws Exception {
        // The target is queued here and sent at tick 1; tick 2 follows so the temperature has been
        // read.
        dev = rig.start(sim, DevicePhotobioreactor041::new);
        rig.send(dev, REG, "set-value", 30);
        rig.link.flush();
        ticks(1, 2);
    }

    @Test
    void targetIsSentAndTheTemperatureArrives() throws Exception {
        startAt30();
        rig.awaitValue(REG, 30);
        rig.awaitValue(SENS, 25);
        // The instrument holds the 30.0 target with 10.0 and 60.0, the limits the settings report
        // below, and flag 1.
        assertArrayEquals(new Object[] {30.0, 10.0, 60.0, 1}, sim.state(1081));
        rig.send(dev, "thermo", "get-settings");
        ParBase s = rig.await("settings").par();
        assertEquals(10.0, s.get("min-temp").getDouble());
        assertEquals(60.0, s.get("max-temp").getDouble());
    }

    @Test
    void sensorErrorMakesTheRegulatorSendItsSettingsAgain() throws Exception {
        startAt30();
        sim.fail(1090, null, 301).set(1081, 30.0, 10.0, 60.0, 0); // the sensor broke and the regulator stopped
        // At 70-71 s the failing sensor read is reported and the regulator's flag is back to 1, so
        // its settings were sent again.
        ticks(70, 71);
        assertTrue(rig.await(p -> SENS.equals(p.target()) && p.isError()).par().getString().startsWith("rejected"));
        assertEquals(1, sim.state(1081)[3]);
    }

    @Test
    void regulatorEventReadsTheSettingsAgain() throws Exception {
        startAt30();
        sim.set(1081, 35.0, 10.0, 60.0, 1);
        // The event makes the device read the regulator settings again, so the 35.0 set on the
        // instrument replaces the user's 30.
        sim.event(11000);
        rig.awaitValue(REG, 35);
        assertTrue(ProtoConfig.isEmpty(ServerRig.acc(dev, REG).getRunningProtoConfig())); // the user's value is dropped
    }

    @Test
    void calibrationIsReadAndRestoredToTheThermoregulatorOnly() throws Exception {
        // The calibration is staged before start so the device reads it while starting.
        sim.set(1191, 0.5, 1.02);
        dev = rig.start(sim, DevicePhotobioreactor041::new);
        ThermoSensor sens = ServerRig.acc(dev, SENS);
        assertArrayEquals(new double[] {0.5, 1.02}, sens.getCurrentCalib("std").funcConsts());
        // A Device restore sends no calibration to the instrument; only the Thermoregulator
        // restore does, and it is echoed as a calib-set reply for the sensor.
        dev.restoreHwBackup("Device");
        assertNull(sim.lastParams(1192));
        dev.restoreHwBackup("Thermoregulator");
        assertEquals("[0.5, 1.02]", rig.await(p -> p.op().equals("calib-set") && p.par().getItem(0).getString().equals(SENS)).par().getItem(2).toString());
        assertArrayEquals(new Object[] {0.5, 1.02}, sim.lastParams(1192));
    }

    /**
     * True once any notification reports the sensor differing from the target.
     */
    boolean warned() {
        return rig.server.getNotifications().stream().anyMatch(n -> n.contains("Target temperature: sensor differs"));
    }

    @Test
    void sensorFarFromTheTargetWarnsAfterTheThresholdTime() throws Exception {
        startAt30();
        rig.send(dev, REG, "set-uconfig", Map.of("diffTimeThreshold", 5));
        // The uconfig reply echoes the threshold as the first item under its key.
        assertEquals(5, rig.await("uconfig").par().get("diffTimeThreshold").getItem(0).getInt());
        ticks(3, 6); // differs since 2 or 3
        assertFalse(warned());
        // At 8 s, 5 to 6 s have passed since the difference began, which reaches the 5 s
        // threshold.
        ticks(8);
        assertTrue(warned());
    }
}
