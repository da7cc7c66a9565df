/*
 * Checks the PWM subsystem of a Photobioreactor-041. A stirrer value set by the user is sent to
 * the instrument on the next tick. A change made on the instrument is picked up only after the
 * matching event makes the device read the state again. Switching the PWM type replaces the
 * stirrer accessory with a pump accessory. The choice is stored in the device properties and in
 * the config, so a later start builds the pump without any instrument state.
 */
package psi.bioreactor.plugin.def.server.br.pwm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.sim.SimInstrument;

class PwmSubSystemTest {

    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 7);

    @Test
    void valueIsSentAndReadAgainAfterAChangeOnTheInstrument() throws Exception {
        DevicePhotobioreactor041 dev = rig.start(sim, DevicePhotobioreactor041::new);
        rig.send(dev, "pwm", "get-settings");
        assertEquals(0, rig.await("settings").par().getInt()); // the stirrer
        rig.send(dev, "pwm.stirrer", "set-value", 60);
        rig.link.flush();
        rig.server.tick(1);
        rig.awaitValue("pwm.stirrer", 60);
        // The instrument state holds 60 as its first field, followed by 10, 100 and true.
        assertArrayEquals(new Object[] {60, 10, 100, true}, sim.state(1060));

        // Changing the sim state alone does not update the accessory; event 11206 makes the device
        // read it again and pick up 40.
        sim.set(1060, 40, 10, 100, 1);
        sim.event(11206);
        rig.awaitValue("pwm.stirrer", 40);
    }

    @Test
    void typeSwapsStirrerAndPumpAndIsKept() throws Exception {
        DevicePhotobioreactor041 dev = rig.start(sim, DevicePhotobioreactor041::new);
        rig.send(dev, "pwm", "set-pwm-type", 1);
        // Type 1 is confirmed, then the stirrer is removed before the pump is added.
        assertEquals(1, rig.await("pwm-type").par().getInt());
        assertEquals("pwm.stirrer", rig.await("acc-remove").par().getString());
        assertEquals("pwm.pump", rig.await("acc-add").par().getItem(0).getString());
        assertEquals(1, dev.getProperties().get("pwm-accessory"));
        assertEquals(1, ConfigSession.getInstance().getDeviceIntProperty(dev, "pwm-accessory", 0));

        // The fresh sim carries no PWM choice, so the pump must come from the stored config value.
        DevicePhotobioreactor041 again = rig.start(new SimInstrument("Photobioreactor-041", 7), DevicePhotobioreactor041::new);
        ServerRig.acc(again, "pwm.pump"); // the next start takes the pump
    }
}
