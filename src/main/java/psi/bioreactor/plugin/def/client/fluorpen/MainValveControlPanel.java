/*
 * Swing panel that shows and edits the main valve interval of a MainValveSubSystem. The
 * constructor builds the form and attaches a range validator to the text field. It then binds the
 * field to the subsystem's "interval" property through a PropertyChangeHandler, which rewrites the
 * field from getInterval whenever that property changes. unregister detaches that single handler.
 */
package psi.bioreactor.plugin.def.client.fluorpen;

import psi.bioreactor.client.gui.common.PropertyChangeHandler;
import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.core.gui.validators.NumberValidator;

public class MainValveControlPanel extends ControlPanel {
    /**
     * Source of the interval value and of the panel title; set once in the constructor, after the
     * form is built.
     */
    private MainValveSubSystem sys;

    private PropertyChangeHandler intervalHandler;

    public MainValveControlPanel(MainValveSubSystem sys) {
        initComponents();
        this.sys = sys;
        // Restricts entry to whole numbers bounded by 1 and 600.
        intervalField.setValidator(NumberValidator.createLong(1, 600));
        // The handler watches the "interval" property of sys and writes into intervalField. opx
        // and isError are ignored, so an error notification also re-reads the last stored
        // interval.
        intervalHandler = new PropertyChangeHandler(sys, "interval", intervalField) {
            @Override
            protected void handlePropChange(String opx, boolean isError) {
                // Reads the value cached by the subsystem, not anything carried by the
                // notification itself.
                int interval = MainValveControlPanel.this.sys.getInterval();
                setValue(interval);
            }
        };
        // Activates the binding created above; unregister reverses it.
        intervalHandler.registerNumber();
        revalidate();
    }

    @Override
    public String getTitle() {
        return sys.getName();
    }

    @Override
    public void unregister() {
        // Only the interval handler is registered, so it is the only thing to detach.
        intervalHandler.unregister();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        intervalLabel = new javax.swing.JLabel();
        intervalField = new psi.bioreactor.core.gui.ValidatedTextField();
        intervalUnit = new javax.swing.JLabel();

        // One row: the label at column 0, the field at column 1 taking spare width through weightx
        // 1.0, and the unit label at column 2.
        setLayout(new java.awt.GridBagLayout());

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("def/Bundle"); // NOI18N
        intervalLabel.setText(bundle.getString("MainValveControlPanel.intervalLabel.text")); // NOI18N
        intervalLabel.setMaximumSize(new java.awt.Dimension(200, 14));
        intervalLabel.setMinimumSize(new java.awt.Dimension(65, 14));
        intervalLabel.setName("intervalLabel"); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 0);
        add(intervalLabel, gridBagConstraints);

        // The placeholder text 10 stays until a property change writes the subsystem's interval.
        intervalField.setText("10"); // NOI18N
        intervalField.setName("intervalField"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 0);
        add(intervalField, gridBagConstraints);

        intervalUnit.setText(bundle.getString("MainValveControlPanel.intervalUnit.text")); // NOI18N
        intervalUnit.setName("intervalUnit"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
        add(intervalUnit, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private psi.bioreactor.core.gui.ValidatedTextField intervalField;
    private javax.swing.JLabel intervalLabel;
    private javax.swing.JLabel intervalUnit;
    // End of variables declaration//GEN-END:variables

}
