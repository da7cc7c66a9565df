/*
 * Swing panel for editing a fluorometer light phase: one measuring-pulse row and up to two
 * saturation rows, each made of a caption label, a validated text field and a unit label.
 * loadFromModel stores the given phase, fills the measuring row, hides every saturation row and
 * then shows and fills one row per saturation entry. saveToModel writes the field texts back into
 * the same Value objects of that stored phase and returns it. Both methods walk saturations() with
 * a shared running index, so each entry maps to the same row only while the iteration order stays
 * the same between load and save. Scalars in the "_dac" unit are edited as percentages and
 * converted in each direction.
 */
package psi.bioreactor.plugin.def.client.common.flm;

import java.util.Map;

import javax.swing.JLabel;

import psi.bioreactor.client.gui.protocol.phases.PhaseTypePanel;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.core.gui.validators.ChangeListener;
import psi.bioreactor.core.gui.validators.NumberValidator;
import psi.bioreactor.core.utils.NumberParser;
import psi.bioreactor.plugin.def.core.common.flm.FlrLightPhase;

/**
 * Fluorometer light phase panel.
 */
public class FlrLightPhasePanel extends PhaseTypePanel<FlrLightPhase> {

    /**
     * Parallel arrays over the two saturation rows: index i selects the field, unit label and
     * caption label of the same row, which holds the i-th saturation entry.
     */
    private ValidatedTextField[] spiFields;
    private JLabel[] spiUnits;
    private JLabel[] spiLabels;

    /** Creates new form FlrLightPhasePanel */
    public FlrLightPhasePanel() {
        // initComponents must run first, because the arrays below capture the component references
        // it creates and would otherwise hold nulls.
        initComponents();
        spiFields = new ValidatedTextField[]{spiField1, spiField2};
        spiUnits = new JLabel[]{spiUnit1, spiUnit2};
        spiLabels = new JLabel[]{spiLabel1, spiLabel2};
    }

    /**
     * Requires a prior loadFromModel, since phaseType is the phase stored there; its Value objects
     * are updated in place and the same phase object is returned.
     */
    @Override
    public FlrLightPhase saveToModel(int phaseDuration) {
        Value mesPulse = phaseType.getMeasuring();
        convertUnitsOnSave(mesPulse, mpiField);

        // Row index paired with the saturation iteration; entries must come in the same order as
        // in loadFromModel so each field's text returns to the Value it was loaded from.
        int i = 0;
        for (Map.Entry<String, Value> satEntry : phaseType.saturations()){
            convertUnitsOnSave(satEntry.getValue(), spiFields[i]);
            i++;
        }
        return phaseType;
    }

    /** Called when loading data from model to GUI.
     *
     * @param phType Value that is to be displayed.
     */
    @Override
    public void loadFromModel(FlrLightPhase phType) {
        // Kept so that saveToModel later writes into this same phase object.
        phaseType = phType;
        Value mesPulse = phaseType.getMeasuring();
        convertUnitsOnLoad(mesPulse, mpiField, mpiUnit);
        
        // Every saturation row is hidden first so that a phase with fewer saturations leaves no
        // stale row visible, and checkCorrect then skips the hidden fields; with one saturation
        // entry only row 1 is shown again and spiField2 stays hidden.
        for (JLabel l : spiUnits){
            l.setVisible(false);
        }
        for (JLabel l : spiLabels){
            l.setVisible(false);
        }
        for (ValidatedTextField f : spiFields){
            f.setVisible(false);
        }

        // Rows are filled in iteration order, so saturations() must yield at most two entries, one
        // for each row in the arrays.
        int i = 0;
        for (Map.Entry<String, Value> satEntry : phaseType.saturations()){
            String lightName = satEntry.getKey();
            ValidatedTextField fld = spiFields[i];
            fld.setVisible(true);
            JLabel unit = spiUnits[i];
            unit.setVisible(true);
            JLabel label = spiLabels[i];
            label.setVisible(true);
            // The caption is built from the saturation key and replaces the bundle text set in
            // initComponents.
            label.setText("Saturation "+lightName);

            // Sets this row's text, validator range and unit label from the saturation scalar.
            convertUnitsOnLoad(satEntry.getValue(), fld, unit);

            i++;
        }
    }

    /**
     * Parses the field text and, for a "_dac" scalar, converts the typed percentage back with
     * convertPercents against the scalar's max before storing it; any other unit is stored exactly
     * as typed.
     */
    private void convertUnitsOnSave(Value scalar, ValidatedTextField field){
        double xVal = NumberParser.parseDouble(field.getText());

        if ("_dac".equals(scalar.getUnit())) {
            xVal = Value.convertPercents(xVal, scalar.getMax());
        } 
        scalar.setValue(xVal);
    }
    /**
     * Shows a scalar in a field and replaces the field's validator on every load, overriding any
     * set in initComponents; units other than "_dac" keep their raw value, range and unit.
     */
    private void convertUnitsOnLoad(Value scalar, ValidatedTextField field, JLabel unitLabel){
        double xVal = scalar.getValue();
        double xMin = scalar.getMin();
        double xMax = scalar.getMax();
        String xUnit = scalar.getUnit();

        if ("_dac".equals(scalar.getUnit())) {
            xVal = Value.convertIntensity(xVal, xMax);
            // The minimum is converted before xMax is overwritten, because both conversions need
            // the scalar's original max; the editable range then ends at 100 with unit "%".
            xMin = Value.convertIntensity(xMin, xMax);
            xMax = 100d;
            xUnit = "%";
        }
        setNumField(field, xVal);
        // The validator range follows the scalar, so isCorrect in checkCorrect tests against these
        // bounds.
        field.setValidator(NumberValidator.createDouble(xMin, xMax));
        unitLabel.setText(xUnit);

    }

    /** Enables or disables text fields.
     *
     * @param editable
     */
    public void setEditable(boolean editable) {
        // Changes all three fields, whether or not a saturation row is currently visible.
        mpiField.setEditable(editable);
        
        spiField1.setEditable(editable);
        spiField2.setEditable(editable);
    }

    /** Is value valid?
     *
     * @return False if value in text fields is out of valid range. True otherwise.
     */
    public boolean checkCorrect() {
        // Hidden saturation fields count as correct, so a row unused by the current phase cannot
        // fail the check, while the measuring field is always tested; with one saturation loaded
        // the result is mpiField.isCorrect() && spiField1.isCorrect().
        return mpiField.isCorrect() &&
                (!spiField1.isVisible() || spiField1.isCorrect()) &&
                (!spiField2.isVisible() || spiField2.isCorrect());
    }

    /** Adds change listener about text field edited.
     *
     * @param listener
     */
    public void setChangeListener(ChangeListener listener) {
        // The same listener instance is registered on each of the three fields, hidden ones
        // included.
        mpiField.setChangeListener(listener);
        spiField1.setChangeListener(listener);
        spiField2.setChangeListener(listener);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Builds the three rows; visible texts and tooltips come from the def/Bundle resource
        // bundle, and setName gives each component a lookup name.
        mpiLabel = new javax.swing.JLabel();
        spiLabel1 = new javax.swing.JLabel();
        mpiUnit = new javax.swing.JLabel();
        spiUnit1 = new javax.swing.JLabel();
        mpiField = new psi.bioreactor.core.gui.ValidatedTextField();
        spiField1 = new psi.bioreactor.core.gui.ValidatedTextField();
        spiLabel2 = new javax.swing.JLabel();
        spiField2 = new psi.bioreactor.core.gui.ValidatedTextField();
        spiUnit2 = new javax.swing.JLabel();

        setName("Form"); // NOI18N
        setOpaque(false);

        mpiLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        mpiLabel.setLabelFor(mpiField);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("def/Bundle"); // NOI18N
        mpiLabel.setText(bundle.getString("FlrLightPhasePanel.mpiLabel.text")); // NOI18N
        mpiLabel.setToolTipText(bundle.getString("FlrLightPhasePanel.mpiLabel.toolTipText")); // NOI18N
        mpiLabel.setName("mpiLabel"); // NOI18N

        spiLabel1.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        spiLabel1.setLabelFor(spiField1);
        spiLabel1.setText(bundle.getString("FlrLightPhasePanel.spiLabel1.text")); // NOI18N
        spiLabel1.setToolTipText(bundle.getString("FlrLightPhasePanel.spiLabel1.toolTipText")); // NOI18N
        spiLabel1.setName("spiLabel1"); // NOI18N

        mpiUnit.setText(bundle.getString("FlrLightPhasePanel.mpiUnit.text")); // NOI18N
        mpiUnit.setName("mpiUnit"); // NOI18N

        spiUnit1.setText(bundle.getString("FlrLightPhasePanel.spiUnit1.text")); // NOI18N
        spiUnit1.setName("spiUnit1"); // NOI18N

        // The text "10" and the 10 to 100 validator with pattern "0.##" are only defaults until
        // loadFromModel replaces text and validator from the scalar; the saturation fields get no
        // validator here.
        mpiField.setColumns(7);
        mpiField.setText("10");
        mpiField.setName("mpiField"); // NOI18N
        mpiField.setValidator(NumberValidator.createDouble(10d, 100d, "0.##"));

        spiField1.setColumns(7);
        spiField1.setText("10");
        spiField1.setName("spiField1"); // NOI18N

        spiLabel2.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        spiLabel2.setLabelFor(spiField2);
        spiLabel2.setText(bundle.getString("FlrLightPhasePanel.spiLabel2.text")); // NOI18N
        spiLabel2.setToolTipText(bundle.getString("FlrLightPhasePanel.spiLabel2.toolTipText")); // NOI18N
        spiLabel2.setName("spiLabel2"); // NOI18N

        spiField2.setColumns(7);
        spiField2.setText("10");
        spiField2.setName("spiField2"); // NOI18N

        spiUnit2.setText(bundle.getString("FlrLightPhasePanel.spiUnit2.text")); // NOI18N
        spiUnit2.setName("spiUnit2"); // NOI18N

        // Horizontally the rows share one leading column, each with a 118-wide label, a 60-wide
        // field and the unit, followed by a trailing gap of at least 11 that can grow; vertically
        // the measuring row is center-aligned and the two saturation rows below it are
        // baseline-aligned.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(spiLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 118, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(spiField2, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(spiUnit2))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(mpiLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 118, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(mpiField, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(mpiUnit))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(spiLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 118, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(spiField1, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(spiUnit1)))
                .addContainerGap(11, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(mpiLabel)
                    .addComponent(mpiUnit)
                    .addComponent(mpiField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(spiLabel1)
                    .addComponent(spiField1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(spiUnit1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(spiLabel2)
                    .addComponent(spiField2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(spiUnit2))
                .addGap(0, 0, 0))
        );
    }

    // Variables declaration
    private psi.bioreactor.core.gui.ValidatedTextField mpiField;
    private javax.swing.JLabel mpiLabel;
    private javax.swing.JLabel mpiUnit;
    /**
     * The saturation components are used directly by setEditable, checkCorrect and
     * setChangeListener, and by index through spiFields, spiUnits and spiLabels.
     */
    private psi.bioreactor.core.gui.ValidatedTextField spiField1;
    private psi.bioreactor.core.gui.ValidatedTextField spiField2;
    private javax.swing.JLabel spiLabel1;
    private javax.swing.JLabel spiLabel2;
    private javax.swing.JLabel spiUnit1;
    private javax.swing.JLabel spiUnit2;
    // End of variables declaration
}
