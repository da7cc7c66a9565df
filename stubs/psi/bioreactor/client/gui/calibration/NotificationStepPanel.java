// Stand-in for the host client's psi.bioreactor.client.gui.calibration.NotificationStepPanel: a wizard
// page that only tells the person something.
package psi.bioreactor.client.gui.calibration;

import java.awt.BorderLayout;

import javax.swing.JTextArea;

public class NotificationStepPanel extends AbstractCalibrationWizardStep {

    private final String title;

    public NotificationStepPanel(String stepId, String title, String text) {
        super(stepId, true, null, null);
        this.title = title;
        JTextArea area = new JTextArea(text, 6, 40);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setOpaque(false);
        setLayout(new BorderLayout());
        add(area);
    }

    @Override
    public String getTopLabel() {
        return title;
    }
}
