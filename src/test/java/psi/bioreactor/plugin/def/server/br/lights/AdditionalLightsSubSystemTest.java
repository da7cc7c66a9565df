/*
 * Checks the additional lights subsystem on a Photobioreactor-041. The device is started through
 * an anonymous subclass that appends this subsystem to the default ones. Light channels are built
 * from the per-channel data staged in the sim. One test sends a user value, which reaches the
 * instrument on the next tick, and runs a calibration action. The other checks that the unit and
 * value come from the instrument, that a channel with old firmware is kept but marked in error,
 * and that absent channels get no accessory.
 */
package psi.bioreactor.plugin.def.server.br.lights;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.sim.SimInstrument;

class AdditionalLightsSubSystemTest {

    static final String W = "ext-lights.light-w";
    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 7);

    DevicePhotobioreactor041 start() throws Exception {
        // The subsystem is added after super.initSubSystems(), so the default subsystems stay in
        // place.
        return rig.start(sim, (info, list) -> new DevicePhotobioreactor041(info, list) {
            @Override
            protected void initSubSystems() {
                super.initSubSystems();
                addSubSystem(new AdditionalLightsSubSystem(this));
            }
        });
    }

    @Test
    void userValueIsSentOnTheNextTickAndCalibrationActsOnTheLight() throws Exception {
        sim.setAt(1038, 0, 0, 0, 1, 1, "w"); // on, uncalibrated: %
        DevicePhotobioreactor041 dev = start();
        rig.send(dev, W, "set-value", 30);
        // The value is only queued here; it reaches the instrument at server tick 1 as channel 0
        // with 30.0.
        rig.link.flush();
        rig.server.tick(1);
        rig.awaitValue(W, 30);
        assertArrayEquals(new Object[] {0, 30.0}, sim.lastParams(1035));

        // calib-action takes the light key and a value; the reply's second item carries 50 for the
        // 500 sent.
        rig.send(dev, "ext-lights", "calib-action", W, 500);
        assertEquals(50, rig.await("calib-action").par().getItem(1).getInt());
    }

    @Test
    void channelsComeFromTheInstrument() throws Exception {
        sim.setAt(1038, 0, 100, 250, 1, 2, "w").setAt(1033, 0, 0.0, 1.0, 0.0).fail(1038, 1, 200); // 0 calibrated, 1 old fw, 2-3 absent
        DevicePhotobioreactor041 dev = start();
        AdditionalLight w = ServerRig.acc(dev, W);
        // Channel 0 was staged with calibration data, so its unit is µE and its value 250 is the
        // one staged for it.
        assertEquals("\u00b5E", w.getUnit());
        assertEquals(250, w.getValue());
        // The failure staged for channel 1 keeps light-B as an accessory but sets its error.
        assertEquals("Incompatible firmware", ServerRig.<AdditionalLight>acc(dev, "ext-lights.light-B").getBase().getError());
        // Channels with no staged data get no accessory at all.
        assertFalse(dev.accessories().stream().anyMatch(a -> a.getKey().equals("ext-lights.light-C")));
    }
}
