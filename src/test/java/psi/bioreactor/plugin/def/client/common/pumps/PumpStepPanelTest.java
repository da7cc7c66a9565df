/*
 * Runs the standard calibration wizard of pump 0 and checks that the measured volume becomes the
 * pump's maximum on both the client and the instrument. The amount field stays disabled until the
 * start button runs the pump, and an amount below 10 µl is refused. Finishing with 4800 sends a
 * calib-set holding that value, one of the nine packets the spy records.
 */
package psi.bioreactor.plugin.def.client.common.pumps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static psi.bioreactor.plugin.def.client.ClientRig.act;
import static psi.bioreactor.plugin.def.client.ClientRig.field;

import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.gui.calibration.CalibrationWizardDialog;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.plugin.def.client.br.DevicePhotobioreactor041;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class PumpStepPanelTest {

    @Test
    void volumeMeasuredBecomesThePumpsCalibration() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under xvfb-run");
        ClientRig rig = new ClientRig();
        SimInstrument sim = new SimInstrument("Photobioreactor-041", 1);
        Device dev = rig.mirror(sim, psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041::new, DevicePhotobioreactor041::new);
        rig.client.getRoles().add(Role.ADMIN);
        Pump pump = ClientRig.acc(dev, "pumps.pump-0");
        List<String> sent = rig.spy();
        CalibrationWizardDialog dlg = ClientRig.wizard(pump, "std");
        act(dlg::next);
        PumpStepPanel page = (PumpStepPanel) dlg.getCurrentStep();
        ValidatedTextField amount = field(page, "amountField");
        // The amount field stays disabled until the pump has run.
        assertFalse(amount.isEnabled());
        act(((JButton) field(page, "startButton"))::doClick); // the pump runs
        // The start button is what sends the calib-action; only after it can the measured amount
        // be entered.
        assertEquals("[\"pumps.pump-0\", 0]", rig.await("calib-action").par().toString());
        act(() -> amount.setText("5"));
        assertFalse(page.isCorrect()); // less than 10 µl: not taken
        act(() -> {
            amount.setText("4800");
            dlg.finish();
        });
        // Nine packets are expected in all, so waiting for nine keeps the order check below from
        // running early.
        Server.await(() -> pump.getMax() == 4800 && sent.size() >= 9); // the wizard's closing packets are out too
        assertEquals(4800.0, sim.lastParams(1227)[1]);
        assertEquals("[calib-get, calib-start, set-in-calibration on, set-in-calibration on, calib-action, set-in-calibration off, calib-set, "
                + "calib-end, set-in-calibration off]", ClientRig.ops(sent));
        // The stored calibration has one point, pairing 100.0 with the 4800 entered.
        assertTrue(sent.contains("pumps calib-set [\"pumps.pump-0\", \"std\", [[100.0, 4800.0]]]"));
    }
}
