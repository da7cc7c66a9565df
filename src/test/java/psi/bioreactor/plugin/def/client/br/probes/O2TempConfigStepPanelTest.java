/*
 * Drives the O2 temperature calibration wizard and checks the experiment it starts. A mirrored
 * PBR-041 already has a light cycle in its protocol. The wizard opens from the probes.o2 popup,
 * and its private fields are reached by name with ClientRig.field and filled on the event thread.
 * Finishing must add thermo and O2 cycles after the existing one, start the experiment and send
 * the expected packets in order.
 */
package psi.bioreactor.plugin.def.client.br.probes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static psi.bioreactor.plugin.def.client.ClientRig.act;
import static psi.bioreactor.plugin.def.client.ClientRig.field;

import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.experiment.ExperimentSubSystem;
import psi.bioreactor.client.gui.calibration.CalibrationWizardDialog;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.gui.TimeTextField;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.protocol.ProtocolCycle;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.plugin.def.client.br.DevicePhotobioreactor041;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class O2TempConfigStepPanelTest {

    @Test
    void levelsAndTimesEnteredBecomeTheCalibrationExperimentsProtocol() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under xvfb-run");
        ClientRig rig = new ClientRig();
        Device dev = rig.mirror(new SimInstrument("Photobioreactor-041", 1), psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041::new,
                DevicePhotobioreactor041::new);
        rig.client.getRoles().add(Role.WRITER);
        ExperimentSubSystem exp = dev.getGroup().getExperimentSys();
        // A cycle present beforehand shows that the wizard keeps the existing protocol: that cycle
        // stays first.
        ProtocolCycle light = new ProtocolCycle(ClientRig.acc(dev, "actinic-lights.light-r")); // the protocol so far
        light.addStage(new ProtocolStage());
        exp.getProtocol().putCycle(light);
        List<String> sent = rig.spy();
        CalibrationWizardDialog dlg = ClientRig.wizard(ClientRig.acc(dev, "probes.o2"), "temp");
        // Two pages lead to the configuration page; the cast fails if another page is current.
        act(dlg::next);
        act(dlg::next);
        O2TempConfigStepPanel page = (O2TempConfigStepPanel) dlg.getCurrentStep();
        JComboBox<String> level = field(page, "levelCombo");
        JButton add = field(page, "addRowButton");
        // Levels are entered as 30, 20, 25, but the protocol steps through them in ascending
        // order: 20, then 25, then 30.
        for (String t : new String[] {"30", "20", "25"}) {
            ClientRig.type((JTextField) level.getEditor().getEditorComponent(), t);
            act(add::doClick);
        }
        TimeTextField eqTime = field(page, "eqTimeField");
        ValidatedTextField deviation = field(page, "deviationField");
        JSpinner avg = field(page, "tempAvgSpinner");
        act(() -> {
            eqTime.setText("0:05:00");
            deviation.setText("1");
            avg.setValue(5);
        });
        assertTrue(page.isCorrect());
        act(dlg::next);
        act(dlg::finish);
        Server.await(() -> exp.getExperiment() != null);
        Protocol proto = exp.getProtocol();
        assertEquals("[actinic-lights.light-r, thermo.thermo-reg, probes.o2]", proto.cycles().stream().map(c -> c.getAccessory().toString()).toList().toString());
        ProtocolStage temp = proto.getCycle("thermo.thermo-reg").stages().iterator().next();
        assertEquals(86400, temp.getDuration());
        // Each level lasts 300 s of equilibration plus 5 × 10 s readings, 350 s in all. So t=349
        // is still 20, t=350 is 25 and t=700 is 30, and the last level holds until the 86400 s
        // stage ends.
        for (int[] t : new int[][] {{0, 20}, {349, 20}, {350, 25}, {700, 30}, {80000, 30}}) // a level lasts 5 min + 5 readings of 10 s
            assertEquals(t[1], ((Number) temp.getCurrentPhaseType().getValue(null, null, t[0], 86400)).doubleValue(), "" + t[0]);
        // The deviation typed as "1" appears in the phase script as the double 1.0.
        assertTrue(((ScriptPhase) temp.getCurrentPhaseType()).getScript().contains("var tempDeviation = 1.0;"));
        assertEquals(10, proto.getCycle("probes.o2").stages().iterator().next().getCurrentPhaseType().getValue(null, null, 0, 0));
        assertEquals("O2 temperature calibration", exp.getExperiment().info.name);
        assertEquals(List.of(dev.getKey()), exp.getExperiment().groupInfo.deviceKeys);
        Server.await(() -> ClientRig.ops(sent).endsWith("set-in-calibration off]")); // the wizard's last packet
        // No calib-set is sent: finishing this wizard starts an experiment instead of setting
        // constants.
        assertEquals("[calib-start, set-in-calibration on, start-experiment, set-in-calibration off]", ClientRig.ops(sent));
        // After finish the dialog is no longer displayable, so the wizard has closed its window.
        assertFalse(dlg.isDisplayable());
    }
}
