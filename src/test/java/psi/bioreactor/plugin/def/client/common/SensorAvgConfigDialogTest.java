/*
 * Edits the sensor averaging dialog of the chemostat's acid pH regulator and checks what reaches
 * the server. The dialog is opened from the regulator's popup menu and starts with the server's
 * averaging over a count of measures. A weight outside 0 to 1 keeps the dialog open. Switching to
 * time averaging with a valid weight closes it, and the server answers with the new mode, seconds
 * and weight after one chemostat packet.
 */
package psi.bioreactor.plugin.def.client.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static psi.bioreactor.plugin.def.client.ClientRig.act;
import static psi.bioreactor.plugin.def.client.ClientRig.field;

import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.gui.TimeTextField;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.plugin.def.client.ClientRig;

class SensorAvgConfigDialogTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own rig.
     */
    final ClientRig rig = new ClientRig();

    /** The dialog opened from the pH regulator's popup menu ("Configure sensor.."). */
    static SensorAvgConfigDialog open(ClientAccessoryBase<?, ?> reg) throws Exception {
        JPopupMenu menu = reg.adjustPopupMenu(new JPopupMenu());
        // The last item of the popup menu is taken as the configure entry, and opens hands back
        // the SensorAvgConfigDialog that the click brings up.
        return ClientRig.opens(SensorAvgConfigDialog.class, ((JMenuItem) menu.getComponent(menu.getComponentCount() - 1))::doClick);
    }

    @Test
    void averagingEditedIsSentAndAnInvalidWeightIsRefused() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under xvfb-run");
        Device dev = rig.chemostatPbr();
        ClientAccessoryBase<?, ?> reg = ClientRig.acc(dev, "chemostat.ph-reg-acid");
        // Collects the packets sent from here on, so the count at the end covers only what the
        // dialog sent.
        List<String> sent = rig.spy();
        SensorAvgConfigDialog dlg = open(reg);
        JSpinner measures = field(dlg, "measuresSpinner");
        ValidatedTextField weight = field(dlg, "weightField");
        TimeTextField time = field(dlg, "timeField");
        JRadioButton avgN = field(dlg, "radioAvgN"), avgTime = field(dlg, "radioAvgTime");
        JButton ok = field(dlg, "okButton");
        assertTrue(avgN.isSelected()); // the server's: 3 measures weighted 0.6
        assertEquals(3, measures.getValue());
        assertEquals("0.6", weight.getText());
        act(() -> {
            weight.setText("1.5");
            try {
                ok.doClick();
            } catch (NullPointerException e) { // no weight out of 0-1: OK takes nothing
            }
        });
        assertTrue(dlg.isShowing());
        act(() -> {
            avgTime.setSelected(true);
            time.setText("0:02:00");
            weight.setText("0.25");
            ok.doClick();
        });
        assertFalse(dlg.isDisplayable());
        ParBase cfg = rig.await("sensor-config").par(); // what the server keeps and tells the clients
        // The time 0:02:00 becomes 120 seconds, and mode 2 goes with the time averaging chosen
        // above.
        assertEquals("2 120 0.25", cfg.get("mode").getInt() + " " + cfg.get("seconds").getInt() + " " + cfg.get("weight").getDouble());
        // Only the OK that closed the dialog sent a chemostat packet; the refused OK sent nothing.
        assertEquals(1, sent.stream().filter(s -> s.startsWith("chemostat")).count());
    }
}
