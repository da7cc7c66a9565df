// Stand-in for the host client's psi.bioreactor.client.gui.calibration.ICalibrationWizardStep: one
// page of the calibration wizard.
package psi.bioreactor.client.gui.calibration;

import psi.bioreactor.client.calibration.ClientAccessoryCalibration;

public interface ICalibrationWizardStep {

    String getStepId();

    ClientAccessoryCalibration getCalibration();

    /** Whether the page's entries let the wizard go on. */
    boolean isCorrect();

    String getTopLabel();

    /** Fills the page from the calibration when the page is entered. */
    void loadFromModel();

    /** Stores the page's entries into the calibration when the page is left forwards. */
    void saveToModel();

    boolean canExport();
}
