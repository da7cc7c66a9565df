// Stand-in for the host client's psi.bioreactor.client.gui.calibration.AbstractCalibrationWizardStep:
// the base of a wizard page (a panel); by default always correct and with nothing to load or store.
package psi.bioreactor.client.gui.calibration;

import javax.swing.JPanel;

import psi.bioreactor.client.calibration.ClientAccessoryCalibration;

public abstract class AbstractCalibrationWizardStep extends JPanel implements ICalibrationWizardStep {

    private final String stepId;
    private final boolean readOnly;
    private final CalibrationWizardDialog dlg;
    protected ClientAccessoryCalibration calib;

    protected AbstractCalibrationWizardStep(String stepId, boolean readOnly, CalibrationWizardDialog dlg, ClientAccessoryCalibration calib) {
        this.stepId = stepId;
        this.readOnly = readOnly;
        this.dlg = dlg;
        this.calib = calib;
    }

    @Override
    public String getStepId() {
        return stepId;
    }

    protected boolean isReadOnly() {
        return readOnly;
    }

    /** Tells the wizard that the page's validity changed. */
    protected void fireChanged() {
        if (dlg != null)
            dlg.updateButtons();
    }

    @Override
    public ClientAccessoryCalibration getCalibration() {
        return calib;
    }

    @Override
    public boolean isCorrect() {
        return true;
    }

    @Override
    public void loadFromModel() {
    }

    @Override
    public void saveToModel() {
    }

    @Override
    public boolean canExport() {
        return false;
    }
}
