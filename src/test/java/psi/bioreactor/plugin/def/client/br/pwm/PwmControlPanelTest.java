/*
 * Drives the PWM sub-system's first control-deck panel against a mirrored simulated
 * photobioreactor and checks that the type combo and the server regulator stay in step both ways.
 * A combo choice goes to the server, which swaps its regulator accessory and stores the choice as
 * a device property. A type set through the sub-system comes back into the combo. Once the panel
 * is in an experiment and unregistered, its combo is disabled and no longer follows server
 * changes.
 */
package psi.bioreactor.plugin.def.client.br.pwm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static psi.bioreactor.plugin.def.client.ClientRig.act;
import static psi.bioreactor.plugin.def.client.ClientRig.edt;
import static psi.bioreactor.plugin.def.client.ClientRig.keys;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.plugin.def.client.br.DevicePhotobioreactor041;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class PwmControlPanelTest {

    @Test
    void typeChoiceSwapsTheServerRegulatorAndThePanelFollowsTheType() throws Exception {
        ClientRig rig = new ClientRig();
        Device dev = rig.mirror(new SimInstrument("Photobioreactor-041", 1),
                psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041::new, DevicePhotobioreactor041::new);
        // The server-side twin of the mirrored device, found by the same key; the accessory and
        // config checks below run against it rather than the client device.
        var srv = rig.server.getDeviceList().getDevice(dev.getKey());
        PwmSubSystem pwm = ClientRig.sys(dev, "pwm");
        ControlPanel panel = edt(() -> pwm.createControlDeckPanels()[0]);
        JComboBox<?> type = ClientRig.find(panel, JComboBox.class, null);
        assertEquals(0, type.getSelectedIndex()); // stirrer
        act(() -> type.setSelectedIndex(1)); // PWM pump
        Server.await(() -> keys(dev).contains("pwm.pump"));
        ClientRig.acc(srv, "pwm.pump"); // the server device's regulator is the pump
        assertEquals("1", ConfigSession.getInstance().getDeviceProperty(srv, "pwm-accessory", null));
        pwm.sendPacketC("set-pwm-type", 0); // set through the sub-system
        Server.await(() -> type.getSelectedIndex() == 0);

        act(() -> {
            panel.setInExperiment(true);
            panel.unregister();
        });
        assertFalse(type.isEnabled());
        pwm.sendPacketC("set-pwm-type", 1);
        Server.await(() -> keys(dev).contains("pwm.pump"));
        // The combo is read on the event thread so any pending update would already be applied; it
        // keeps index 0 although the server has switched to the pump.
        assertEquals(0, edt(type::getSelectedIndex));
    }
}
