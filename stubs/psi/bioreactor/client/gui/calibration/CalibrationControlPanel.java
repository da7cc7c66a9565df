// Stand-in for the host client's psi.bioreactor.client.gui.calibration.CalibrationControlPanel: a
// control deck panel that opens an accessory's calibration wizard.
package psi.bioreactor.client.gui.calibration;

import java.awt.FlowLayout;

import javax.swing.JButton;

import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.DeviceSubSystem;

public class CalibrationControlPanel extends ControlPanel {

    private final String title;

    public CalibrationControlPanel(DeviceSubSystem sys, ClientAccessoryCalibration calib, String title) {
        this.title = title;
        setLayout(new FlowLayout(FlowLayout.LEFT));
        JButton open = new JButton("Calibrate...");
        open.setName("calibrate");
        open.setEnabled(calib != null);
        open.addActionListener(e -> new CalibrationWizardDialog(calib,
                !sys.getDevice().getDeviceListSys().getServer().hasAccess(calib.getRole()), 0).setVisible(true));
        add(open);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void unregister() {
    }
}
