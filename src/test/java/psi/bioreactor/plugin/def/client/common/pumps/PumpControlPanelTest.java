/*
 * Exercises pump 0's control-deck panel on a mirrored photobioreactor. open() mirrors the device,
 * builds the pumps panels and waits until an acc-control message naming a regulator enables the
 * flow field. The first test sends flow, rotation and medium maximum to the instrument and server,
 * shows a value set by another client, resets the consumed amount and refuses out-of-range
 * entries. The second test locks the panel when the protocol takes control and hides it while the
 * pump is missing from the instrument. It then shows the panel again and checks that once
 * unregistered it stops following the server.
 */
package psi.bioreactor.plugin.def.client.common.pumps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static psi.bioreactor.plugin.def.client.ClientRig.act;
import static psi.bioreactor.plugin.def.client.ClientRig.edt;
import static psi.bioreactor.plugin.def.client.ClientRig.find;
import static psi.bioreactor.plugin.def.client.ClientRig.type;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.plugin.def.client.br.DevicePhotobioreactor041;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.sim.SimInstrument;

class PumpControlPanelTest {

    final ClientRig rig = new ClientRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 1);
    Device dev;
    PumpsSubSystem pumps;
    PumpControlPanel panel;
    ValidatedTextField flow, max;

    /** The panel of pump 0 (rotating right at 100 µl/min, 10-5600) on a device whose regulator drives that pump. */
    void open() throws Exception {
        dev = rig.mirror(sim, psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041::new, DevicePhotobioreactor041::new);
        pumps = ClientRig.sys(dev, "pumps");
        panel = (PumpControlPanel) edt(() -> pumps.createControlDeckPanels()[0]);
        flow = find(panel, ValidatedTextField.class, "flowField");
        max = find(panel, ValidatedTextField.class, "maxMediumAmountField");
        assertFalse(flow.isEnabled()); // no regulator drives the pump
        // Telling the client that the turbidostat's OD regulator controls the pump is what unlocks
        // the flow field.
        rig.link.toClient(null, dev.getKey(), "experiment", "acc-control", "pumps.pump-0", "turbidostat.od-reg");
        Server.await(flow::isEnabled);
    }

    @Test
    void flowRotationAndMediumReachTheInstrumentAndTheServerAnswerShows() throws Exception {
        open();
        var srv = rig.server.getDeviceList().getDevice(dev.getKey());
        ServerAccessoryBase<?, ?> usage = ClientRig.acc(srv, "pumps.pump-0-consumption");
        assertEquals("100", flow.getText());
        type(flow, "250");
        Server.await(() -> pumps.getPump(0).getFlow() == 250); // the server took the instrument's answer
        // The new flow is the last parameter of the simulator's last pump command.
        assertArrayEquals(new Object[] {0, 1, 250.0}, sim.lastParams(1222));
        act(() -> find(panel, JComboBox.class, "rotatesCombo").setSelectedIndex(0)); // left
        Server.await(() -> pumps.getPump(0).getRotation() == -1);
        // Only the rotation parameter changed when the pump was turned left; the flow of 250.0 is
        // kept.
        assertArrayEquals(new Object[] {0, -1, 250.0}, sim.lastParams(1222));
        rig.send(srv, "pumps", "set-flow", 0, 300.0); // as another client would
        Server.await(() -> "300".equals(flow.getText()));

        type(max, "500");
        Server.await(() -> usage.getMax() == 500);
        usage.setValue(12);
        act(() -> find(panel, JButton.class, "resetAmountButton").doClick(0));
        // Reset takes the server's consumed amount from 12 to 0, and the rig has seen one
        // reset-amount for pump 0.
        Server.await(() -> usage.getValue() == 0 && rig.sent("reset-amount").equals("[0]"));

        type(flow, "6000"); // above the pump's 5600
        type(max, "-1");
        rig.flush(srv);
        assertEquals("300 500", flow.getText() + " " + max.getText());
        // 6000 exceeds the 5600 limit and -1 is refused, so nothing new reaches the instrument:
        // the flow stays 300 with left rotation.
        assertArrayEquals(new Object[] {0, -1, 300.0}, sim.lastParams(1222));
    }

    @Test
    void panelLocksWithoutARegulatorHidesWithItsPumpAndUnregisterStopsIt() throws Exception {
        open();
        var srv = rig.server.getDeviceList().getDevice(dev.getKey());
        rig.link.toClient(null, dev.getKey(), "experiment", "acc-control", "pumps.pump-0", null); // the protocol drives it
        Server.await(() -> !flow.isEnabled());
        List<Object> added = new CopyOnWriteArrayList<>();
        // Records the accessories added back to the client list, so the test can check that pump 0
        // returns exactly once.
        rig.list.addListener(e -> { if ("moved_added".equals(e.type)) added.add(e.value); });
        sim.set(1220, 6); // pump 0 is gone, then back
        rig.server.tick(10);
        Server.await(() -> !panel.isVisible());
        assertNull(pumps.getPump(0));
        // While pump 0 is missing, the sub-system builds only two panels.
        assertEquals(2, edt(pumps::createControlDeckPanels).length);
        sim.set(1220, 7);
        rig.server.tick(20);
        Server.await(panel::isVisible);
        assertEquals(List.of(0), added);
        act(panel::unregister);
        rig.send(srv, "pumps", "set-flow", 0, 400.0);
        Server.await(() -> pumps.getPump(0).getFlow() == 400);
        edt(() -> null); // what the handlers were sent is shown
        // The field still shows 100, because the unregistered panel ignored the server's 400.
        assertEquals("100", flow.getText());
    }
}
