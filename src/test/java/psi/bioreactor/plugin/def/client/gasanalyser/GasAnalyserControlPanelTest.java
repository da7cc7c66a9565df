/*
 * Drives a gas analyser's control panel against a simulated instrument through the client rig. The
 * panel is built on the event thread, and its target field and current-temperature label are found
 * by component name. The test checks that a typed target reaches the instrument and is shown back
 * in the field, and that input outside the range is dropped. It also checks that after unregister
 * the panel no longer follows new readings, even though the server keeps sending them.
 */
package psi.bioreactor.plugin.def.client.gasanalyser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static psi.bioreactor.plugin.def.client.ClientRig.act;
import static psi.bioreactor.plugin.def.client.ClientRig.edt;
import static psi.bioreactor.plugin.def.client.ClientRig.find;
import static psi.bioreactor.plugin.def.client.ClientRig.type;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.plugin.def.client.gasanalysers.DeviceGasAnalyser;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class GasAnalyserControlPanelTest {

    @Test
    void chamberTargetReachesTheInstrumentAndBothTemperaturesShow() throws Exception {
        ClientRig rig = new ClientRig();
        SimInstrument sim = new SimInstrument("GasAnalyser", 1).set(1052, 36.5).set(1054, 40.0);
        Device dev = rig.mirror(sim, psi.bioreactor.plugin.def.server.gasanalysers.DeviceGasAnalyser::new, DeviceGasAnalyser::new);
        GasAnalyserSubSystemCommon sys = ClientRig.sys(dev, "gas-analyser");
        GasAnalyserControlPanel panel = edt(() -> new GasAnalyserControlPanel(sys)); // the sub-system puts it on no desk
        ValidatedTextField target = find(panel, ValidatedTextField.class, "chamberTempTgtField");
        JLabel current = find(panel, JLabel.class, "chamberTempCurField");
        assertEquals("40", target.getText());
        rig.tick(60); // asked once a minute
        // Polls until the label shows 36.5, the value the simulator was given under 1052 before
        // the rig ticked.
        Server.await(() -> "36.5".equals(current.getText()));
        type(target, "45");
        Server.await(() -> sim.state(1054)[0].equals(45.0) && "45".equals(target.getText()));

        type(target, "55"); // 30-50 °C
        // Flushing before unregister means any packet caused by the rejected 55 has been handled
        // while the panel was still listening.
        rig.link.flush();
        act(panel::unregister);
        sim.set(1052, 37.0);
        rig.tick(120);
        // The second tick sent 37.0 as well, so the server did report the new reading.
        assertEquals("[36.5, 37.0]", rig.sent("chamber-current"));
        // Runs an empty task on the event thread so the check below comes after whatever that
        // thread had queued.
        edt(() -> null);
        // The target stays 45 because 55 was refused, and the label stays 36.5 because the panel
        // was unregistered before 37.0 arrived.
        assertEquals("45 45.0 36.5", target.getText() + " " + sim.state(1054)[0] + " " + current.getText());
    }
}
