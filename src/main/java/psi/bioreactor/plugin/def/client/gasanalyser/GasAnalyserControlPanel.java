/*
 * Swing panel for the gas analyser chamber temperature: a read-only label shows the current value
 * and a validated text field shows the target. The constructor builds the form and then, when
 * given a subsystem, binds both widgets to its "chamber-current" and "chamber-target" properties.
 * The binding uses PropertyChangeHandlers collected in a list, and each one rewrites its widget
 * from the subsystem's cached value on change. unregister detaches every collected handler.
 * GasAnalyserSubSystemCommon.createControlDeckPanels returns null, so that subsystem does not
 * create this panel itself.
 */
package psi.bioreactor.plugin.def.client.gasanalyser;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import psi.bioreactor.client.gui.common.PropertyChangeHandler;
import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.core.gui.validators.NumberValidator;

public class GasAnalyserControlPanel extends ControlPanel {

    private static final Logger logger = Logger.getLogger(GasAnalyserControlPanel.class.getName());

    /**
     * May be null; see the early return in the constructor.
     */
    private GasAnalyserSubSystemCommon analyserSys;

    /**
     * Every handler registered in the constructor is kept here so unregister can detach them all;
     * the list stays empty when the subsystem is null.
     */
    private List<PropertyChangeHandler> handlers = new ArrayList<>();

    /**
     * Creates new form GasAnalyserControlPanel
     */
    public GasAnalyserControlPanel(GasAnalyserSubSystemCommon analyserSysP) {
        initComponents();
        analyserSys = analyserSysP;
        // With a null subsystem the form is still built but nothing is bound, so the widgets keep
        // their bundle texts and unregister has nothing to detach.
        if (analyserSys == null) {
            return;
        }
        // Target entry is limited to decimal numbers between 30 and 50.
        chamberTempTgtField.setValidator(NumberValidator.createDouble(30, 50));
        // The current temperature goes to a plain JLabel, since it is only displayed and never
        // edited.
        PropertyChangeHandler currTempHandler = new PropertyChangeHandler(analyserSys, "chamber-current", chamberTempCurField) {
            @Override
            protected void handlePropChange(String opx, boolean isError) {
                // Reads the value the subsystem cached from its last settings or chamber-current
                // packet; opx and isError are ignored.
                setValue(analyserSys.getChamberCurrent());
            }
        };
        // Registering makes the binding live, and adding it to the list lets unregister release it
        // later; both steps are needed.
        currTempHandler.registerNumber();
        handlers.add(currTempHandler);
        PropertyChangeHandler targetTempHandler = new PropertyChangeHandler(analyserSys, "chamber-target", chamberTempTgtField) {
            @Override
            protected void handlePropChange(String opx, boolean isError) {
                // Same pattern as the current value, reading getChamberTarget into the editable
                // field.
                setValue(analyserSys.getChamberTarget());
            }
        };
        targetTempHandler.registerNumber();
        handlers.add(targetTempHandler);
    }

    @Override
    public void setInExperiment(boolean inExperiment) {
    }

    @Override
    public void unregister() {
        // Detaches the handlers in the order they were registered.
        for (PropertyChangeHandler handler : handlers) {
            handler.unregister();
        }
    }

    @Override
    public String getTitle() {
        // The title follows the subsystem name.
        return analyserSys.getName();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        chamberTempCurLabel = new javax.swing.JLabel();
        chamberTempTgtLabel = new javax.swing.JLabel();
        chamberTempCurField = new javax.swing.JLabel();
        chamberTempTgtField = new psi.bioreactor.core.gui.ValidatedTextField();

        setLayout(new java.awt.GridBagLayout());

        // Texts come from the def/Bundle resource bundle; a missing key throws
        // MissingResourceException during construction.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("def/Bundle"); // NOI18N
        chamberTempCurLabel.setText(bundle.getString("GasAnalyserControlPanel.chamberTempCurLabel.text")); // NOI18N
        chamberTempCurLabel.setName("chamberTempCurLabel"); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // Two-row grid: labels in column 0 and value widgets in column 1, with weightx 1.0 to
        // absorb extra width.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
        add(chamberTempCurLabel, gridBagConstraints);

        chamberTempTgtLabel.setText(bundle.getString("GasAnalyserControlPanel.chamberTempTgtLabel.text")); // NOI18N
        chamberTempTgtLabel.setName("chamberTempTgtLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
        add(chamberTempTgtLabel, gridBagConstraints);

        // The initial current text comes from the bundle and stays until the first chamber-current
        // change.
        chamberTempCurField.setText(bundle.getString("GasAnalyserControlPanel.chamberTempCurField.text")); // NOI18N
        chamberTempCurField.setName("chamberTempCurField"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
        add(chamberTempCurField, gridBagConstraints);

        // No initial text is set here, unlike the current-value label.
        chamberTempTgtField.setName("chamberTempTgtField"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
        add(chamberTempTgtField, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel chamberTempCurField;
    private javax.swing.JLabel chamberTempCurLabel;
    private psi.bioreactor.core.gui.ValidatedTextField chamberTempTgtField;
    private javax.swing.JLabel chamberTempTgtLabel;
    // End of variables declaration//GEN-END:variables

}
