/*
 * Checks that the chemostat control panel's sensor button opens the averaging dialog, and that
 * only OK sends the configuration to the server. The panel is built directly from the chemostat
 * sub-system. A first dialog is cancelled, and a second one is confirmed with the last-reading
 * option. After that the server's mode is 0 and the spy holds a single set-sensor-config.
 */
package psi.bioreactor.plugin.def.client.common.chemostat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static psi.bioreactor.plugin.def.client.ClientRig.act;
import static psi.bioreactor.plugin.def.client.ClientRig.edt;
import static psi.bioreactor.plugin.def.client.ClientRig.field;
import static psi.bioreactor.plugin.def.client.ClientRig.opens;

import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.plugin.def.client.common.SensorAvgConfigDialog;

class ChemostatControlPanelTest {

    @Test
    void buttonOpensTheAveragingDialogAndOnlyItsOkReachesTheServer() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under xvfb-run");
        ClientRig rig = new ClientRig();
        Device dev = rig.chemostatPbr();
        ChemostatControlPanel panel = edt(() -> new ChemostatControlPanel(ClientRig.sys(dev, "chemostat"))); // its sub-system puts it on no desk
        JButton button = ClientRig.find(panel, JButton.class, "sensorCfgButton");
        // The spy starts before either dialog opens, so any packet from Cancel would also be
        // counted.
        List<String> sent = rig.spy();
        // The first dialog opened by the button is closed at once through its cancel button.
        act(((JButton) field(opens(SensorAvgConfigDialog.class, button::doClick), "cancelButton"))::doClick);
        SensorAvgConfigDialog dlg = opens(SensorAvgConfigDialog.class, button::doClick);
        JRadioButton last = field(dlg, "radioLast");
        JButton ok = field(dlg, "okButton");
        act(() -> {
            last.setSelected(true);
            ok.doClick();
        });
        assertEquals(0, rig.await("sensor-config").par().get("mode").getInt()); // the server keeps the last reading
        assertEquals("[set-sensor-config]", ClientRig.ops(sent));
    }
}
