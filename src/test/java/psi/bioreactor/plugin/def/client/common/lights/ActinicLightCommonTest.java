/*
 * Runs the calibration wizard of a photobioreactor's red actinic light through a mirrored
 * simulator. The shared setup switches light b on, grants the client the admin role and opens the
 * wizard on its options page. b() reads the simulator's last light command to tell whether light b
 * was switched on or off. One test lets the wizard switch the other lights off, enters measured
 * points, sets the light at 50 % and finishes, so the server's fitted maximum reaches both sides.
 * The other test keeps the lights on and cancels, leaving the unit in percent.
 */
package psi.bioreactor.plugin.def.client.common.lights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static psi.bioreactor.plugin.def.client.ClientRig.act;
import static psi.bioreactor.plugin.def.client.ClientRig.find;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.gui.calibration.CalibrationWizardDialog;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.plugin.def.client.br.DevicePhotobioreactor041;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class ActinicLightCommonTest {

    static final String R = "actinic-lights.light-r", B = "actinic-lights.light-b";
    final ClientRig rig = new ClientRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 1);
    /**
     * Set by open(): the red light's client accessory, whose unit and maximum the tests check.
     */
    ActinicLightCommon red;
    /**
     * Started after light b was set, so it holds only the wizard's packets.
     */
    List<String> sent;

    /** Light b on, the wizard of light r's calibration open on its options page. */
    CalibrationWizardDialog open() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under xvfb-run");
        Device dev = rig.mirror(sim, psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041::new, DevicePhotobioreactor041::new);
        rig.client.getRoles().add(Role.ADMIN);
        rig.send(rig.server.getDeviceList().getDevice(dev.getKey()), B, "set-value", 30);
        rig.link.flush();
        rig.tick(1);
        // Light b must be on before the wizard starts, or the off-and-back-on checks would prove
        // nothing.
        assertTrue(b(true));
        red = ClientRig.acc(dev, R);
        sent = rig.spy();
        CalibrationWizardDialog dlg = ClientRig.wizard(red, "std");
        act(dlg::next);
        assertEquals("context", dlg.getCurrentStep().getStepId());
        return dlg;
    }

    /** Whether the instrument was last told to switch light b on (off). */
    boolean b(boolean on) {
        Object[] p = sim.lastParams(1003);
        return p[0].equals(1) && p[1].equals(on);
    }

    @Test
    void calibrationRunsWithTheOtherLightsOffAndTheServersCalibrationSetsTheMaximum() throws Exception {
        CalibrationWizardDialog dlg = open();
        act(dlg::next); // the other lights off: as offered
        Server.await(() -> b(false));
        Container page = (Container) dlg.getCurrentStep();
        JTable table = find(page, JTable.class, null);
        double[][] points = {{0, 0}, {25, 300}, {50, 550}, {75, 780}, {100, 1000}}; // % of the DAC range, µE measured
        act(() -> {
            for (int r = 0; r < points.length; r++) {
                find(page, JButton.class, "Add row").doClick();
                table.setValueAt(points[r][0], r, 0);
                table.setValueAt(points[r][1], r, 1);
            }
            // Row 2 holds the 50 % point, and Set drives the light there.
            table.setRowSelectionInterval(2, 2);
            find(page, JButton.class, "Set").doClick(); // the light at 50 %
        });
        assertEquals(50, rig.await("calib-action").par().getItem(1).getInt());
        act(dlg::finish);
        Server.await(() -> "µE".equals(red.getUnit()) && b(true));
        // the least squares parabola through the points, at 100 % of the DAC range
        double max = 6974.0 / 7;
        // Worked numbers: with t = (x - 50) / 25 the five points fit 3862/7 + 248 t - 90/7 t²,
        // which at x = 100 (t = 2) gives 3862/7 + 496 - 360/7 = 6974/7, about 996.29. The server
        // and client maxima must both match it.
        assertEquals(max, ClientRig.acc(rig.server.getDeviceList().getDevice(red.getSubSystem().getDevice().getKey()), R).getMax(), 1e-6);
        assertEquals(max, red.getMax(), 1e-6);
        Server.await(() -> ClientRig.ops(sent).endsWith("set-in-calibration off]")); // the wizard's last packet
        assertEquals("[calib-start, set-calib-off-lights on, set-in-calibration on, calib-action, calib-set, calib-end, set-in-calibration off]",
                ClientRig.ops(sent));
    }

    @Test
    void cancelEndsTheCalibrationAndTheOtherLightsStayOnWhenAsked() throws Exception {
        CalibrationWizardDialog dlg = open();
        act(() -> {
            find((Container) dlg.getCurrentStep(), JCheckBox.class, null).setSelected(false);
            dlg.next();
        });
        // Two ticks pass and light b stays on, because the checkbox was cleared.
        rig.tick(2);
        assertTrue(b(true));
        act(dlg::cancel);
        rig.link.flush();
        assertFalse(dlg.isDisplayable());
        // There is no calib-action or calib-set: cancelling skips measuring and storing and only
        // ends the calibration.
        assertEquals("[calib-start, set-calib-off-lights off, set-in-calibration on, calib-end, set-in-calibration off]", ClientRig.ops(sent));
        assertEquals("%", red.getUnit());
    }
}
