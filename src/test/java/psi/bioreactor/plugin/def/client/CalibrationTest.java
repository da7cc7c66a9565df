/*
 * Runs calibration wizards through the client GUI on a mirrored PBR-041. For each one it checks
 * the wizard's pages, the packets it sends and, for probes, that the client gets back the server's
 * calibration constants. The helper measure drives one open wizard to its measuring page, fills in
 * the points and finishes. The test opens each wizard either from the accessory's popup menu or,
 * for the OD sensor, from its sub-system's panel. rig.spy records the client's packets, and the
 * list is cleared between cases.
 */
package psi.bioreactor.plugin.def.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static psi.bioreactor.plugin.def.client.ClientRig.act;
import static psi.bioreactor.plugin.def.client.ClientRig.find;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.gui.calibration.CalibrationWizardDialog;
import psi.bioreactor.client.gui.calibration.PointsStepPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.plugin.def.client.br.DevicePhotobioreactor041;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class CalibrationTest {

    final ClientRig rig = new ClientRig();

    /** Goes on through the wizard's pages to the measuring one, types the points there and finishes; the pages passed. */
    static List<String> measure(CalibrationWizardDialog dlg, double[][] points) throws Exception {
        List<String> ids = new ArrayList<>();
        while (!(dlg.getCurrentStep() instanceof PointsStepPanel)) {
            ids.add(dlg.getCurrentStep().getStepId());
            act(dlg::next);
        }
        Container page = (Container) dlg.getCurrentStep();
        JTable table = find(page, JTable.class, null);
        // The table edits and finish run as one event-thread task, so the wizard finishes only
        // after every point is in.
        act(() -> {
            for (int r = 0; r < points.length; r++) {
                // Rows are added only when r reaches the row count. With three CO2 points and two
                // rows, one "Add row" click comes before row 2 is filled.
                if (r >= table.getRowCount())
                    find(page, JButton.class, "Add row").doClick();
                table.setValueAt(points[r][0], r, 0);
                table.setValueAt(points[r][1], r, 1);
            }
            dlg.finish();
        });
        return ids;
    }

    @Test
    void probeAndOdWizardsRunInOrderAndTheServersCalibrationComesBack() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under xvfb-run");
        Device dev = rig.mirror(new SimInstrument("Photobioreactor-041", 1), psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041::new,
                DevicePhotobioreactor041::new);
        rig.client.getRoles().add(Role.WRITER);
        // The spy starts after mirror, so the settings exchanged while the device initialised are
        // not recorded.
        List<String> sent = rig.spy();
        // accessory, pages before the measuring one, points (standard, reading)
        Object[][] cases = {{"probes.o2", "[prerequisities, start]", new double[][] {{0, 2}, {20.9, 80}}},
                {"probes.ph", "[start]", new double[][] {{7, 0}, {10, -170}}}, {"probes.co2-medium", "[start]", new double[][] {{1, 2}, {2, 4}, {3, 8}}},
                {"od-sensors.od-680", "[start]", new double[0][]}};
        for (Object[] c : cases) {
            ClientAccessoryBase<?, ?> acc = ClientRig.acc(dev, (String) c[0]);
            boolean od = acc.getSubSystem().getKey().equals("od-sensors");
            CalibrationWizardDialog dlg = od // from the OD sensors' own panel
                    ? ClientRig.opens(CalibrationWizardDialog.class,
                            find((Container) acc.getSubSystem().createControlDeckPanels()[0], JButton.class, "calibrate")::doClick)
                    : ClientRig.wizard(acc, "std");
            assertEquals(c[1], measure(dlg, (double[][]) c[2]).toString());
            // Waits for the server's error-free calib-set reply whose first parameter is this
            // case's accessory key.
            rig.await(p -> p.op().equals("calib-set") && !p.isError() && p.par().getItem(0).getString().equals(c[0]));
            Server.await(() -> ClientRig.ops(sent).endsWith("set-in-calibration off]")); // the wizard's last packet
            // Any calib-get packets are dropped before the comparison, so only the fixed order of
            // the wizard's own packets is compared.
            assertEquals("[calib-start, set-in-calibration on, calib-set, calib-end, set-in-calibration off]",
                    ClientRig.ops(sent).replace("calib-get, ", ""));
            // Clearing keeps each case's check to its own packets.
            sent.clear();
            // Constants are compared only for the probes; the OD case checks pages and packets
            // alone.
            if (!od)
                assertArrayEquals(ClientRig.acc(rig.server.getDeviceList().getDevice(dev.getKey()), (String) c[0]).getCurrentCalib("std").funcConsts(),
                        acc.obtainCalibration("std").getConsts());
        }
    }
}
