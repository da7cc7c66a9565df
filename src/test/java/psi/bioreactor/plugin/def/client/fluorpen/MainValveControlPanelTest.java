/*
 * Checks the main-valve interval of a simulated AOM instrument through its control-deck panel. The
 * simulator starts at 5, which the field shows, and typing 30 reaches the instrument. An
 * out-of-range entry and one the instrument refuses both leave the field and instrument at 30.
 * After unregistering, the panel ignores the server's setting of 40.
 */
package psi.bioreactor.plugin.def.client.fluorpen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static psi.bioreactor.plugin.def.client.ClientRig.act;
import static psi.bioreactor.plugin.def.client.ClientRig.edt;
import static psi.bioreactor.plugin.def.client.ClientRig.type;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class MainValveControlPanelTest {

    @Test
    void intervalReachesTheInstrumentAndTheAnswerShows() throws Exception {
        ClientRig rig = new ClientRig();
        SimInstrument sim = new SimInstrument("AOM", 1).set(1070, 5);
        Device dev = rig.mirror(sim, psi.bioreactor.plugin.def.server.fluorpen.DeviceAOM::new, DeviceAOM::new);
        var srv = rig.server.getDeviceList().getDevice(dev.getKey());
        ControlPanel panel = edt(() -> ClientRig.sys(dev, "main-valve").createControlDeckPanels()[0]);
        ValidatedTextField interval = ClientRig.find(panel, ValidatedTextField.class, "intervalField");
        assertEquals("5", interval.getText());
        type(interval, "30");
        Server.await(() -> sim.state(1070)[0].equals(30) && rig.sent("interval").endsWith(" 30]"));
        assertEquals("30", interval.getText());

        type(interval, "601"); // 1-600 s
        // The simulator is made to fail, so the valid 20 is refused by the instrument rather than
        // by the field.
        sim.fail(1071, null, 302);
        type(interval, "20"); // the instrument refuses
        Server.await(() -> rig.sent("interval").contains("#"));
        rig.flush(srv);
        act(panel::unregister);
        assertEquals("30 30", interval.getText() + " " + sim.state(1070)[0]);
        // The failure is cleared with 0, so the next server setting goes through.
        sim.fail(1071, null, 0);
        rig.send(srv, "main-valve", "set-interval", 40);
        Server.await(() -> sim.state(1070)[0].equals(40));
        rig.flush(srv);
        assertEquals("30", edt(interval::getText));
    }
}
