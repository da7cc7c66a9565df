// Stand-in for the host client's psi.bioreactor.client.gui.calibration.ContextStepPanel: a wizard page
// with a few options (a check box for a yes/no, else a text field) stored into the calibration
// context under their keys.
package psi.bioreactor.client.gui.calibration;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.core.config.UserConfig;

public class ContextStepPanel extends AbstractCalibrationWizardStep {

    private final UserConfig<?>[] defs;
    private final JComponent[] fields;

    public ContextStepPanel(ClientAccessoryCalibration calib, boolean readOnly, CalibrationWizardDialog dlg, UserConfig<?>[] defs) {
        super("context", readOnly, dlg, calib);
        this.defs = defs;
        fields = new JComponent[defs.length];
        JPanel grid = new JPanel(new GridLayout(0, 1, 4, 4));
        for (int i = 0; i < defs.length; i++) {
            if (defs[i].getValue() instanceof Boolean) {
                fields[i] = new JCheckBox(defs[i].getLabel());
                grid.add(fields[i]);
            } else {
                fields[i] = new JTextField(20);
                grid.add(new JLabel(defs[i].getLabel()));
                grid.add(fields[i]);
            }
            fields[i].setToolTipText(defs[i].getDescription());
            fields[i].setEnabled(!readOnly);
        }
        add(grid);
    }

    @Override
    public String getTopLabel() {
        return "Options";
    }

    @Override
    public void loadFromModel() {
        for (int i = 0; i < defs.length; i++) {
            Object v = calib.context().getOrDefault(defs[i].getKey(), defs[i].getValue());
            if (fields[i] instanceof JCheckBox)
                ((JCheckBox) fields[i]).setSelected(Boolean.TRUE.equals(v));
            else
                ((JTextField) fields[i]).setText(v == null ? "" : v.toString());
        }
    }

    @Override
    public void saveToModel() {
        for (int i = 0; i < defs.length; i++) {
            Object v = fields[i] instanceof JCheckBox ? (Object) ((JCheckBox) fields[i]).isSelected() : ((JTextField) fields[i]).getText();
            calib.context().put(defs[i].getKey(), v);
        }
    }
}
