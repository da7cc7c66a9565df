// Stand-in for the host client's psi.bioreactor.client.gui.calibration.StartExperimentStepPanel: the
// last page of a calibration run as an experiment; the person names the experiment, which is stored
// in the calibration context as "experiment" (from "experiment.editableinfo").
package psi.bioreactor.client.gui.calibration;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.core.experiment.EditableExperimentInfo;
import psi.bioreactor.core.experiment.Experiment;

public class StartExperimentStepPanel extends AbstractCalibrationWizardStep {

    private final JTextField nameField = new JTextField(30);

    public StartExperimentStepPanel(ClientAccessoryCalibration calib, boolean readOnly, CalibrationWizardDialog dlg) {
        super("start-experiment", readOnly, dlg, calib);
        setLayout(new BorderLayout(6, 6));
        add(new JLabel("Experiment name (the experiment starts when the wizard finishes):"), BorderLayout.NORTH);
        add(nameField, BorderLayout.CENTER);
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fireChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                fireChanged();
            }

            public void changedUpdate(DocumentEvent e) {
                fireChanged();
            }
        });
    }

    @Override
    public String getTopLabel() {
        return "Start the experiment";
    }

    @Override
    public boolean isCorrect() {
        return isReadOnly() || !nameField.getText().trim().isEmpty();
    }

    @Override
    public void loadFromModel() {
        nameField.setText(info().name);
    }

    @Override
    public void saveToModel() {
        EditableExperimentInfo info = info();
        info.name = nameField.getText().trim();
        calib.context().put("experiment", new Experiment(info));
    }

    private EditableExperimentInfo info() {
        Object info = calib.context().get("experiment.editableinfo");
        return info instanceof EditableExperimentInfo ? (EditableExperimentInfo) info : new EditableExperimentInfo();
    }
}
