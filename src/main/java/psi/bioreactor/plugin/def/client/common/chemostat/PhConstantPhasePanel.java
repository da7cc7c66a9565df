/*
 * Edits a constant-pH protocol phase: a target value with its unit, and a mode chosen from "Liquid
 * pump" or "Gas valve". loadFromModel must run first, because it stores the phase object that the
 * other methods use. It also fills the field and combo from the phase and installs a min/max
 * validator on the field. saveToModel writes the field and combo back into that same object and
 * returns it. A change listener is attached straight to the value field, while the combo reaches
 * it through its own action handler.
 */
package psi.bioreactor.plugin.def.client.common.chemostat;

import psi.bioreactor.client.gui.protocol.phases.PhaseTypePanel;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.gui.validators.ChangeListener;
import psi.bioreactor.plugin.def.core.common.chemostat.PhConstantPhase;

public class PhConstantPhasePanel extends PhaseTypePanel<PhConstantPhase> {

    /**
     * Kept here so that mode changes can be reported. It is null until setChangeListener is
     * called, and mode changes before then notify no one.
     */
    private ChangeListener changeListener;

    /**
     * Creates new form PhConstantPhasePanel
     */
    public PhConstantPhasePanel() {
        initComponents();
    }

    @Override
    public PhConstantPhase saveToModel(int phaseDuration) {
        // The inherited evalStartValue works out the stored value from lastValue and the field.
        // The phase duration argument plays no part in it.
        phaseType.getScalar().setValue(evalStartValue(lastValue, valueField));
        // The mode is saved as the combo's index, following the order of the combo's model:
        // choosing "Gas valve" saves 1, and "Liquid pump" saves 0.
        phaseType.mode = modeCombo.getSelectedIndex();
        return phaseType;
    }

    @Override
    public void loadFromModel(PhConstantPhase phType) {
        // The object is kept by reference, so saveToModel later changes the caller's phase
        // directly.
        this.phaseType = phType;
        Value scalar = phaseType.getScalar();
        setNumField(valueField, scalar.getValue());
        // The mode must be -1, 0 or 1. JComboBox throws IllegalArgumentException for any other
        // index, and -1 clears the selection. Loading a different mode can fire the combo's action
        // event, which reaches any change listener that is already set.
        modeCombo.setSelectedIndex(phaseType.mode);
        // Replaces the placeholder unit text from the bundle with the unit of the phase's scalar.
        String unit = scalar.getUserUnit();
        unitLabel.setText(unit);
        // A new validator is installed on every load, so each loaded phase gets its own limits.
        valueField.setValidator(createMinMaxValidator(true));
    }

    @Override
    public void setEditable(boolean editable) {
        // The text field stays enabled but read-only, while the combo is disabled outright.
        valueField.setEditable(editable);
        modeCombo.setEnabled(editable);
    }

    @Override
    public boolean checkCorrect() {
        // Only the value field is validated; the combo index is taken as it stands.
        return valueField.isCorrect();
    }

    @Override
    public void setChangeListener(ChangeListener listener) {
        changeListener = listener;
        // Only the value field gets the listener directly; combo changes reach the same listener
        // through modeComboActionPerformed.
        valueField.setChangeListener(listener);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        valueLabel = new javax.swing.JLabel();
        unitLabel = new javax.swing.JLabel();
        valueField = new psi.bioreactor.core.gui.ValidatedTextField();
        modeCombo = new javax.swing.JComboBox<>();
        modeLabel = new javax.swing.JLabel();

        setName("Form"); // NOI18N
        setOpaque(false);

        valueLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("def/Bundle"); // NOI18N
        valueLabel.setText(bundle.getString("PhConstantPhasePanel.valueLabel.text")); // NOI18N
        valueLabel.setName("valueLabel"); // NOI18N

        unitLabel.setText(bundle.getString("PhConstantPhasePanel.unitLabel.text")); // NOI18N
        unitLabel.setName("unitLabel"); // NOI18N

        valueField.setColumns(7);
        valueField.setName("valueField"); // NOI18N

        // Two rows match the two entries, so the popup shows both without scrolling.
        modeCombo.setMaximumRowCount(2);
        // This order sets the numbers stored as the mode, so reordering the entries would change
        // how saved phases are read.
        modeCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Liquid pump", "Gas valve" }));
        modeCombo.setName("modeCombo"); // NOI18N
        modeCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                modeComboActionPerformed(evt);
            }
        });

        modeLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        modeLabel.setText(bundle.getString("PhConstantPhasePanel.modeLabel.text")); // NOI18N
        modeLabel.setName("modeLabel"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(valueLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 118, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(valueField, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(unitLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(modeLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(modeCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(valueLabel)
                                .addComponent(valueField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(unitLabel)
                                .addComponent(modeCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(modeLabel))
        );
    }// </editor-fold>                        

    private void modeComboActionPerformed(java.awt.event.ActionEvent evt) {                                          
        if (changeListener != null) {
            // The panel passes itself, so the listener can tell which phase editor changed.
            changeListener.changed(this);
        }
    }                                         

    // Variables declaration - do not modify                     
    private javax.swing.JComboBox<String> modeCombo;
    private javax.swing.JLabel modeLabel;
    private javax.swing.JLabel unitLabel;
    private psi.bioreactor.core.gui.ValidatedTextField valueField;
    private javax.swing.JLabel valueLabel;
    // End of variables declaration                   
}
