/*
 * Checks the OD sensors subsystem of a Photobioreactor-041 against the simulated instrument. The
 * sensor accessories are named from the LED wavelengths the instrument reports. Optical density is
 * computed as -log10((signal - background) / constant). A calibration turns the actinic lights off
 * while it runs, then reads the instrument's new constant and turns the lights back on.
 * Instrument-side calibration events are reported as calib-shw packets. The last test rebuilds the
 * subsystem list with raw accessories to check that fluorescence and background readings are
 * recorded when the record-raws option is set.
 */
package psi.bioreactor.plugin.def.server.br.od;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.plugin.def.server.br.flm.FlmSubSystem;
import psi.bioreactor.plugin.def.server.br.lights.ActinicLightsSubSystem;
import psi.bioreactor.plugin.def.server.common.flm.FlrMeasureRaw;
import psi.bioreactor.plugin.def.server.common.flm.MeasuringLight;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightCommon;
import psi.bioreactor.plugin.def.server.common.od.OdRaw;
import psi.bioreactor.plugin.def.server.common.od.OdSensorsCmdIds;
import psi.bioreactor.sim.SimInstrument;

class OdSensorsSubSystemTest {

    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 7);

    @Test
    void odIsMeasuredAtEachLedWavelength() throws Exception {
        // The wavelengths 680 and 735 name the accessories; index 1 gets signal 12000 and
        // background 2000, and index 0 keeps the sim's defaults.
        sim.set(1128, 680, 735).setAt(1123, 1, 12000, 2000);
        DevicePhotobioreactor041 dev = rig.start(sim, DevicePhotobioreactor041::new);
        rig.server.tick(1);
        rig.awaitValue("od-sensors.od-735", 1); // -log10((12000 - 2000) / 100000)
        // -log10(0.19) means a net reading of 19000 against the same 100000 constant.
        rig.awaitValue("od-sensors.od-680", -Math.log10(0.19));
        assertEquals(5, sim.lastParams(1123)[1]); // repeats
        rig.send(dev, "od-sensors", "get-settings");
        // The second settings item is the od-division entry.
        assertEquals("od-sensors.od-division", rig.await("settings").par().getItem(1).get("key").getString());
    }

    @Test
    void ledTypesTheInstrumentDoesNotKnowComeFromTheConfig() throws Exception {
        // Both wavelengths read 0, which the device does not recognise, so the od-720 sensor has
        // to come from configuration; the lookup itself is the check.
        sim.set(1128, 0, 0);
        ServerRig.acc(rig.start(sim, DevicePhotobioreactor041::new), "od-sensors.od-720");
    }

    @Test
    void calibrationSuspendsTheLightsAndReadsTheNewConstants() throws Exception {
        DevicePhotobioreactor041 dev = rig.start(sim, DevicePhotobioreactor041::new);
        // Light r is switched on first so the test can see the calibration turn it off and back
        // on.
        rig.send(dev, "actinic-lights.light-r", "set-value", 50);
        rig.link.flush();
        rig.server.tick(1);
        rig.flush(dev);
        ActinicLightCommon<?> r = ServerRig.acc(dev, "actinic-lights.light-r");
        rig.send(dev, "od-sensors", "calib-start");
        // With the new constant, 19000 / 190000 = 0.1, so od-680 becomes -log10(0.1) = 1 once it
        // is read again.
        sim.setAt(1122, 0, 190000); // the instrument's new constant
        // No points are given: the constant comes from the instrument, not from the user.
        rig.send(dev, "od-sensors", "calib-set", "od-sensors.od-680", "std", new double[0][]);
        rig.flush(dev);
        assertFalse(r.isOn()); // the light is off while calibrating
        ServerRig.Packet done = rig.await("calib-set");
        assertEquals("od-sensors.od-680", done.par().getItem(0).getString());
        // A command under id 1121 went to the instrument during calib-set.
        assertTrue(sim.lastParams(1121) != null);
        // By tick 400 the sensor has been read with the new constant and the light has been
        // switched back on.
        rig.server.tick(400);
        rig.awaitValue("od-sensors.od-680", 1);
        assertTrue(r.isOn());
        rig.send(dev, "od-sensors", "calib-get", "od-sensors.od-680", "std");
        // calib-get returns null as its third item for this std calibration.
        assertTrue(rig.await("calib-get").par().getItem(2).isNull());
        rig.send(dev, "od-sensors", "calib-end");

        // After the instrument event, reading the constant fails.
        sim.fail(1122, null, 301).event(11006); // calibrated on the instrument, then not readable
        // The read failure is reported as an error calib-shw starting with "rejected".
        assertTrue(rig.await(p -> p.op().equals("calib-shw") && p.isError()).par().getItem(2).getString().startsWith("rejected"));
        // The event itself is also reported, as a non-error calib-shw saying the sensor was
        // calibrated on the device.
        assertTrue(rig.await(p -> p.op().equals("calib-shw") && !p.isError()).par().getItem(2).getString().contains("calibrated on the device"));
    }

    @Test
    void rawValuesAreRecordedWhenAsked() throws Exception {
        ConfigSession.getInstance().setProperty("record-raws", true);
        // initSubSystems does not call super here, so the device has only the three subsystems
        // added below.
        DevicePhotobioreactor041 dev = rig.start(sim, (info, list) -> new DevicePhotobioreactor041(info, list) {
            @Override
            protected void initSubSystems() { // with the raw accessories of the licensed raw feature
                addSubSystem(new ActinicLightsSubSystem(this));
                addSubSystem(new FlmSubSystem(this) {
                    @Override
                    protected void registerAccessories() {
                        super.registerAccessories();
                        // For each measuring light, the loop adds four QY raws (indices 0 to 3)
                        // and two FT raws (indices 0 and 1, added while i < 2).
                        String[] ft = {FlrMeasureRaw.FT_FL, FlrMeasureRaw.FT_BG};
                        String[] qy = {FlrMeasureRaw.QY_FT_FL, FlrMeasureRaw.QY_FT_BG, FlrMeasureRaw.QY_FM_FL, FlrMeasureRaw.QY_FM_BG};
                        for (MeasuringLight ml : mesLights)
                            for (int i = 0; i < 4; i++) {
                                addAccessory(new FlrMeasureRaw(this, ml.getQy(), qy[i], i));
                                if (i < 2)
                                    addAccessory(new FlrMeasureRaw(this, ml.getFt(), ft[i], i));
                            }
                    }
                });
                // Only the measure command id is set on the fresh ids object.
                OdSensorsCmdIds ids = new OdSensorsCmdIds();
                ids.MEASURE_OD = 1123;
                addSubSystem(new OdSensorsSubSystem(this, ids) {
                    @Override
                    protected void registerAccessories() {
                        super.registerAccessories();
                        // Each OD sensor gets a fluorescence raw at index 0 and a background raw
                        // at index 1.
                        for (OdSensor od : odSensors) {
                            addAccessory(createRawSensor(od, OdRaw.FL, 0));
                            addAccessory(createRawSensor(od, OdRaw.BG, 1));
                        }
                    }
                });
            }
        });
        // One tick triggers the reads; the expected raw values are the sim's defaults.
        rig.server.tick(1);
        rig.awaitValue("od-sensors.od-680-bg", 1000);
        rig.awaitValue("flm.ft-b-fl", 1500);
        rig.awaitValue("flm.qy-b-fm-fl", 3000);
    }
}
