// Stand-in for the host client's psi.bioreactor.client.gui.calibration.StartStepPanel: the first
// wizard page; it names the accessory and calibration and, when left, tells the server the
// calibration starts.
package psi.bioreactor.client.gui.calibration;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.JLabel;

import psi.bioreactor.client.calibration.ClientAccessoryCalibration;

public class StartStepPanel extends AbstractCalibrationWizardStep {

    private final JLabel text = new JLabel();

    public StartStepPanel(ClientAccessoryCalibration calib, boolean readOnly, CalibrationWizardDialog dlg) {
        super("start", readOnly, dlg, calib);
        setLayout(new BorderLayout());
        add(text, BorderLayout.NORTH);
    }

    @Override
    public String getTopLabel() {
        return "Calibration of " + calib.getName();
    }

    @Override
    public void loadFromModel() {
        double[] c = calib.getConsts();
        text.setText("<html>Calibration \"" + calib.getType() + "\" of " + calib.getAccessory().getName()
                + "<br>Constants in use: " + (c == null ? "none" : Arrays.toString(c))
                + (isReadOnly() ? "" : "<br>Continue to start the calibration.") + "</html>");
    }

    @Override
    public void saveToModel() {
        if (!isReadOnly())
            calib.start();
    }
}
