/*
 * Checks that of two configured switches only the one in pump mode gets a control-deck panel. Its
 * flow and maximum medium amount travel from the fields to the server and back. The switch config
 * is written before the device is mirrored. Field edits reach the server's consumption accessory,
 * a change sent as another client arrives in the fields, and invalid entries are refused. After
 * unregistering, server changes still reach the client switch but not the field.
 */
package psi.bioreactor.plugin.def.client.br.switches;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static psi.bioreactor.plugin.def.client.ClientRig.act;
import static psi.bioreactor.plugin.def.client.ClientRig.edt;
import static psi.bioreactor.plugin.def.client.ClientRig.find;
import static psi.bioreactor.plugin.def.client.ClientRig.type;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.plugin.def.client.br.DevicePhotobioreactor041;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.sim.SimInstrument;

class SwitchPumpControlPanelTest {

    @Test
    void onlyThePumpSwitchHasAPanelAndItsFlowAndMediumReachTheServer() throws Exception {
        ClientRig rig = new ClientRig();
        ConfigSession.getInstance().setProperty("device.[Photobioreactor-041#1].switches-count", 2);
        ConfigSession.getInstance().setProperty("device.[Photobioreactor-041#1].switches.1.mode", "pump"); // 0 stays a valve
        SimInstrument sim = new SimInstrument("Photobioreactor-041", 1);
        Device dev = rig.mirror(sim,
                psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041::new, DevicePhotobioreactor041::new);
        var srv = rig.server.getDeviceList().getDevice(dev.getKey());
        ControlPanel[] panels = edt(() -> ClientRig.<SwitchesSubSystem>sys(dev, "switches").createControlDeckPanels());
        // A single panel, for switch 1; switch 0 stays a valve and gets none.
        assertEquals("1 Switch pump #1", panels.length + " " + panels[0].getTitle());
        ValidatedTextField flow = find(panels[0], ValidatedTextField.class, "flowField"),
                max = find(panels[0], ValidatedTextField.class, "maxMediumAmountField");
        // The server's consumption accessory for pump 1, whose value grows with the flow and whose
        // maximum follows the medium field.
        ServerAccessoryBase<?, ?> usage = ClientRig.acc(srv, "switches.pump-1-consumption");

        type(flow, "30");
        type(max, "40");
        rig.send(srv, "switches.pump-1", "set-value", "on");
        rig.link.flush();
        rig.tick(1);
        rig.tick(61);
        assertEquals(2, sim.state(1070)[0]); // the pump's line on (the valve's off: open)
        assertEquals(30, usage.getValue(), 1e-9); // 30 ml/min for a minute
        rig.send(srv, "switches", "set-flow", 1, 25.0); // as another client would
        Server.await(() -> "25 40".equals(flow.getText() + " " + max.getText()));
        // The 40 typed earlier has become the server's maximum.
        assertEquals(40, usage.getMax());
        act(() -> find(panels[0], JButton.class, "resetAmountButton").doClick(0));
        Server.await(() -> usage.getValue() == 0);

        type(flow, "2.5"); // whole ml/min only
        type(max, "-1");
        rig.flush(srv);
        // Both entries are refused, so the fields keep the last server values and the maximum is
        // still 40.
        assertEquals("25 40 40.0", flow.getText() + " " + max.getText() + " " + usage.getMax());
        act(panels[0]::unregister);
        rig.send(srv, "switches", "set-flow", 1, 35.0);
        Switch sw = ClientRig.acc(dev, "switches.pump-1");
        Server.await(() -> sw.getFlow() == 35);
        // The client switch already holds 35, yet the unregistered panel's field still shows 25.
        assertEquals("25", edt(flow::getText));
    }
}
