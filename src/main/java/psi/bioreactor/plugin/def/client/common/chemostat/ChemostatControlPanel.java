/*
 * Shows a control-deck panel with one button that lets the user edit the sensor-averaging settings
 * of a chemostat subsystem. Clicking the button opens a dialog filled with the subsystem's current
 * settings. If the user confirms, the new settings are handed to the subsystem, which stores them
 * and sends them to the device. The panel's title is also taken from the subsystem.
 */
package psi.bioreactor.plugin.def.client.common.chemostat;

import java.util.logging.Logger;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.core.accessories.SensorAvgConfig;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.plugin.def.client.common.SensorAvgConfigDialog;

public class ChemostatControlPanel extends ControlPanel {

    private static final Logger logger = Logger.getLogger(ChemostatControlPanel.class.getName());

    /**
     * Subsystem supplying the title and the sensor settings. Only the one-argument constructor
     * sets it, so getTitle and the button handler need that constructor.
     */
    private ChemostatSubSystem chemoSys;

    /**
     * Creates new form ChemostatControlPanel
     */
    public ChemostatControlPanel() {
        initComponents();
    }

    public ChemostatControlPanel(ChemostatSubSystem chemoSys) {
        initComponents();
        this.chemoSys = chemoSys;
    }

    @Override
    public void unregister() {

    }

    @Override
    public String getTitle() {
        // Shows the subsystem's fixed display name rather than a name stored in this panel.
        return chemoSys.getName();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        sensorCfgButton = new javax.swing.JButton();

        setName("Form"); // NOI18N
        setLayout(new java.awt.GridBagLayout());

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("def/Bundle"); // NOI18N
        sensorCfgButton.setText(bundle.getString("ChemostatControlPanel.sensorCfgButton.text")); // NOI18N
        sensorCfgButton.setName("sensorCfgButton"); // NOI18N
        sensorCfgButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sensorCfgButtonActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Anchoring at the top-left with both weights at 1.0 keeps the button in that corner and
        // gives all spare space to the empty area around it.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
        add(sensorCfgButton, gridBagConstraints);
    }// </editor-fold>                        

    private void sensorCfgButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                
        // The dialog starts from the subsystem's current settings. wasOk is read as soon as
        // setVisible returns, so the dialog's outcome must be known by then.
        SensorAvgConfigDialog dlg = new SensorAvgConfigDialog(chemoSys.getSensorConfig());
        dlg.setLocationRelativeTo(DialogUtils.getParent());
        dlg.setVisible(true);
        // On cancel, the subsystem keeps its settings and nothing is sent to the device.
        if (dlg.wasOk()) {
            SensorAvgConfig cfg = dlg.getConfig();
            chemoSys.setSensorConfig(cfg);
        }
    }                                               

    // Variables declaration - do not modify                     
    private javax.swing.JButton sensorCfgButton;
    // End of variables declaration                   
}
