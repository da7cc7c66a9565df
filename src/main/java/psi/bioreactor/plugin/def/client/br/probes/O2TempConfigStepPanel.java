/*
 * Builds the wizard step where the user sets up the temperature levels for an O2 probe
 * calibration. The user enters an equilibration time, an allowed temperature deviation and an
 * averaging count, then adds temperature levels from an editable combo box into a sorted
 * one-column table; rows are removed with a button or the Delete key. isCorrect lets the wizard
 * continue only when the fields are valid and the table has enough rows. saveToModel reads a
 * calibration script resource and writes these settings into its var declarations. It then puts
 * into the calibration context a new protocol and experiment info: the new protocol copies the
 * current cycles and adds a 24-hour script cycle on the thermo regulator plus a periodic action
 * cycle on the probe.
 */
package psi.bioreactor.plugin.def.client.br.probes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.accessories.IClientAccessory;
import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.client.gui.calibration.AbstractCalibrationWizardStep;
import psi.bioreactor.client.gui.calibration.CalibrationWizardDialog;
import psi.bioreactor.client.gui.calibration.DecimalTableCellRenderer;
import psi.bioreactor.client.live.Group;
import psi.bioreactor.core.experiment.EditableExperimentInfo;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.gui.TimeTextField;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.core.gui.validators.ChangeListener;
import psi.bioreactor.core.gui.validators.NumberValidator;
import psi.bioreactor.core.protocol.ActionPeriodPhase;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.protocol.ProtocolCycle;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.core.utils.Utilities;

public class O2TempConfigStepPanel extends AbstractCalibrationWizardStep {

    private static final Logger logger = Logger.getLogger(O2TempConfigStepPanel.class.getName());
    /**
     * Index of the only table column; the renderer, the sort key and every read of a level use it.
     */
    private static final int COL_LEVEL = 0;
    /**
     * Built from the accessory's format string; it formats the standards and the default
     * deviation, and parses the typed level and deviation text back to doubles.
     */
    private MyDecimalFormatter stdFmt;
    /**
     * Created only in editable mode, around the combo box's editor text field; it stays null when
     * the step is read-only.
     */
    private ValidatedTextField levelField;
    private JButton addRowButton;
    private JLabel avgItemsLabel;
    private ValidatedTextField deviationField;
    private JLabel eqLabel;
    private TimeTextField eqTimeField;
    private JLabel itemsLabel;
    private JComboBox<String> levelCombo;
    private JPanel levelsPanel;
    private JTable levelsTable;
    private JButton removeRowsButton;
    private JScrollPane resultsScroll;
    private JSpinner tempAvgSpinner;
    private JLabel tempRangeLabel;
    private JLabel unitLabel1;
    private JLabel unitLabel2;

    /**
     * initComponents has to run first because every widget used below is created there; the unit
     * labels and deviation text set afterwards replace the bundle texts that initComponents
     * assigned.
     */
    public O2TempConfigStepPanel(ClientAccessoryCalibration calib, boolean readOnly, CalibrationWizardDialog dlg) {
        super("o2-temp", readOnly, dlg, calib);
        initComponents();
        unitLabel1.setText("°C");
        unitLabel2.setText("°C");
        this.stdFmt = new MyDecimalFormatter(calib.getAccessory().getFmtString());
        // Deviation is accepted only from 0.1 to 2.0 and starts at 0.5, the same value saveToModel
        // falls back to if parsing fails.
        deviationField.setValidator(NumberValidator.createDouble(0.1, 2.0, stdFmt.getFmtString()));
        deviationField.setText(stdFmt.format(0.5));

        DecimalTableCellRenderer renderer = new DecimalTableCellRenderer(stdFmt);
        TableColumnModel colModel = levelsTable.getColumnModel();
        colModel.getColumn(COL_LEVEL).setCellRenderer(renderer);

        initializeRowSorter();

        if (!isReadOnly()) {
            ComboBoxEditor editor = levelCombo.getEditor();
            // The cast assumes the combo box editor's component is a text field, which holds for
            // the default Swing combo editor.
            JTextField editorField = (JTextField) editor.getEditorComponent();
            editorField.setOpaque(true);
            levelField = new ValidatedTextField(editorField);

            // A null standards array just leaves the drop-down list empty; each standard is shown
            // in stdFmt's format, so the add handler can parse it back with the same formatter.
            double[] standards = calib.getStandards();
            if (standards != null) {
                for (double std : standards) {
                    levelCombo.addItem(stdFmt.format(std));
                }
            }
            // Clears the editor so no level is preselected; the add button stays disabled, as set
            // in initComponents, until the change listener sees a valid value.
            levelCombo.setSelectedItem("");

            AbstractAction deleteRow = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    deleteSelectedRows();
                }
            };
            // Binds Delete on the table's focused input map to the same removal that the remove
            // button performs.
            levelsTable.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "deleteRow");
            levelsTable.getActionMap().put("deleteRow", deleteRow);

            IClientAccessory acc = calib.getAccessory();
            // Typed levels must lie within the accessory's own min and max.
            levelField.setValidator(editorField, NumberValidator.createDouble(acc.getMin(), acc.getMax()));

            // Enables the add button only while the editor text passes the validator. The add
            // handler itself does not check the range again.
            levelField.setChangeListener(new ChangeListener() {
                @Override
                public void changed(Object sender) {
                    addRowButton.setEnabled(levelField.isCorrect());
                }
            });
        } else {
            // In read-only mode only the two buttons are hidden, so the table and combo box stay
            // visible, but no validator or Delete binding is installed.
            addRowButton.setVisible(false);
            removeRowsButton.setVisible(false);
        }
    }

    public ClientAccessoryCalibration getCalibration() {
        return this.calib;
    }

    /**
     * Read-only steps always pass. Otherwise, for example, with a minimum of 3 measures and two
     * levels in the table the step is incomplete even if both fields are valid.
     */
    public boolean isCorrect() {
        if (isReadOnly()) {
            return true;
        }
        return deviationField.isCorrect() && eqTimeField.isCorrect() && (levelsTable.getRowCount() >= calib.getMinMeasures());
    }

    public String getTopLabel() {
        return "Temperature levels";
    }

    @Override
    public void loadFromModel() {
    }

    /**
     * Replaces the first statement of the form "var name = ...;" with the new value, inserted
     * literally, e.g. "var o2Period = 5;" becomes "var o2Period = 10;". The pattern requires
     * exactly one space on each side of "=". If nothing matches, the script is returned unchanged.
     */
    private String setVar(String script, String varName, String value) {
        String regExpEq = "var " + varName + " = [^;]*;";
        return script.replaceFirst(regExpEq, "var " + varName + " = " + value + ";");
    }

    @Override
    public void saveToModel() {
        PropertyMap context = calib.context();
        // The equilibration time comes from the time field, limited in initComponents to 60..3600
        // seconds, and is written to equilibrationTimeSec.
        int eqTime = (Integer) eqTimeField.getValue();
        double deviation = 0.5;
        try {
            deviation = stdFmt.parseDouble(deviationField.getText());
        } catch (ParseException ex) {
        }

        DefaultTableModel model = (DefaultTableModel) levelsTable.getModel();
        ClientAccessoryBase<?, ?> acc = calib.getAccessory();
        Group group = acc.getGroup();

        String script;
        // If the script cannot be read, an error is shown and logged, and the method returns
        // before anything is put into the context.
        try {
            script = Utilities.readResourceFile("/scripts/thermo_reg-o2_temp_calibration.js");
        } catch (IOException e) {
            String msg = "Cannot load calibration script: " + e.getMessage();
            DialogUtils.showErrorMessage(msg);
            logger.severe(msg);
            return;
        }

        // The same 10-second period goes into the script variable and into the O2 cycle's
        // ActionPeriodPhase, which keeps the two consistent.
        int o2Period = 10;
        int levelsCount = model.getRowCount();
        double[] levels = new double[levelsCount];

        // Levels are read in model (insertion) order, not in the sorted view order, hence the
        // explicit sort. The Double cast holds because the add handler stores boxed doubles.
        // Levels 30, 20, 25 become the text "[20.0, 25.0, 30.0]".
        for (int i = 0; i < levelsCount; i++) {
            levels[i] = (Double) model.getValueAt(i, COL_LEVEL);
        }
        Arrays.sort(levels);

        script = setVar(script, "equilibrationTimeSec", Integer.toString(eqTime));
        script = setVar(script, "o2Period", Integer.toString(o2Period));
        script = setVar(script, "tempDeviation", Double.toString(deviation));
        script = setVar(script, "tempLevels", Arrays.toString(levels));
        // The spinner value lies in 1..20 and defaults to 3.
        script = setVar(script, "tempAvgItems", ((Integer) tempAvgSpinner.getValue()).toString());

        // The two calibration cycles are put into this new Protocol, not into the experiment's
        // current one; each existing cycle is copied into a fresh cycle with the same accessory
        // and stages.
        Protocol proto = new Protocol();
        Protocol current = group.getExperimentSys().getProtocol();

        for (ProtocolCycle cm : current.cycles()) {
            ProtocolCycle newCm = new ProtocolCycle(cm.getAccessory());
            newCm.addAllStages(cm.stages());
            proto.putCycle(newCm);
        }

        // The thermo regulator is looked up in the probe's group by this accessory key and drives
        // the script phase.
        IAccessory thermoReg = group.getAccessory("thermo.thermo-reg");

        ProtocolCycle tempCycle = new ProtocolCycle(thermoReg);
        ProtocolStage tempStage = new ProtocolStage();
        AbstractPhase<?> tempPhaseType = new ScriptPhase(script);
        // 86400 seconds equals 24 hours, which matches the planned duration set on the experiment
        // info below.
        tempStage.setDuration(86400); // 24h
        tempStage.setCurrentPhaseType(tempPhaseType);
        tempCycle.addStage(tempStage);
        proto.putCycle(tempCycle);

        ProtocolCycle o2Cycle = new ProtocolCycle(acc);
        ProtocolStage o2Stage = new ProtocolStage();
        // The probe's own cycle runs an action every o2Period seconds for the same 24 hours.
        AbstractPhase<?> o2PhaseType = new ActionPeriodPhase(o2Period);
        o2Stage.setDuration(86400);
        o2Stage.setCurrentPhaseType(o2PhaseType);
        o2Cycle.addStage(o2Stage);
        proto.putCycle(o2Cycle);

        // The wizard reads the built protocol and experiment info from the calibration context
        // under these keys.
        context.put("protocol", proto);

        EditableExperimentInfo info = new EditableExperimentInfo();
        info.name = "O2 temperature calibration";
        info.organism = "N/A";
        info.inoculum = "N/A";
        info.setPlannedDurationSec(86400);
        context.put("experiment.editableinfo", info);
    }

    /**
     * Selected indexes are view positions in the sorted table, so they are first converted to
     * model indexes. They are then removed from the highest index down, so each removal leaves the
     * remaining lower indexes valid. Example: with model rows 1 and 3 selected, row 3 goes first;
     * removing row 1 first would shift the old row 3 to 2 and delete the wrong level.
     */
    private void deleteSelectedRows() {
        int[] rows = levelsTable.getSelectedRows();
        DefaultTableModel model = (DefaultTableModel) levelsTable.getModel();

        for (int i = 0; i < rows.length; i++) {
            rows[i] = levelsTable.convertRowIndexToModel(rows[i]);
        }
        Arrays.sort(rows);
        // Selection is cleared before rows disappear, so it never refers to a removed index.
        levelsTable.clearSelection();

        for (int i = rows.length - 1; i >= 0; --i) {
            model.removeRow(rows[i]);
        }
        levelsTable.revalidate();
        levelsTable.repaint();
        // Signals the step change after the row count changes, which also changes the row-count
        // part of isCorrect.
        fireChanged();
    }

    /**
     * The view stays sorted ascending by level and re-sorts on every model update, so each new row
     * appears in place while the model keeps insertion order. Because the column class is Double,
     * sorting compares numbers, not text.
     */
    private void initializeRowSorter() {
        final DefaultTableModel model = (DefaultTableModel) levelsTable.getModel();
        final TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
        sorter.setRowFilter(null);
        levelsTable.setRowSorter(sorter);
        sorter.setSortsOnUpdates(true);
        sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(COL_LEVEL, SortOrder.ASCENDING)));
    }

    public boolean canExport() {
        return false;
    }

    /**
     * Creates the widgets, loads their texts from the def/Bundle resource bundle and lays them
     * out. The add button starts disabled, the equilibration time is limited to 60..3600 s with a
     * default of 180 s, and the averaging spinner runs from 1 to 20 with a default of 3.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        eqLabel = new JLabel();
        levelsPanel = new JPanel();
        addRowButton = new JButton();
        levelCombo = new JComboBox<>();
        resultsScroll = new JScrollPane();
        levelsTable = new JTable();
        removeRowsButton = new JButton();
        unitLabel2 = new JLabel();
        eqTimeField = new TimeTextField();
        tempRangeLabel = new JLabel();
        deviationField = new ValidatedTextField();
        unitLabel1 = new JLabel();
        avgItemsLabel = new JLabel();
        tempAvgSpinner = new JSpinner();
        itemsLabel = new JLabel();

        ResourceBundle bundle = ResourceBundle.getBundle("def/Bundle"); // NOI18N
        eqLabel.setText(bundle.getString("O2TempConfigStepPanel.eqLabel.text")); // NOI18N
        eqLabel.setToolTipText(bundle.getString("O2TempConfigStepPanel.eqLabel.toolTipText")); // NOI18N

        levelsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("O2TempConfigStepPanel.levelsPanel.border.title"))); // NOI18N
        levelsPanel.setToolTipText(bundle.getString("O2TempConfigStepPanel.levelsPanel.toolTipText")); // NOI18N

        addRowButton.setText(bundle.getString("O2TempConfigStepPanel.addRowButton.text")); // NOI18N
        addRowButton.setToolTipText(bundle.getString("O2TempConfigStepPanel.addRowButton.toolTipText")); // NOI18N
        addRowButton.setEnabled(false);
        addRowButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addRowButtonActionPerformed(evt);
            }
        });

        levelCombo.setEditable(true);

        // The table model has one non-editable Double column, so levels change only through the
        // add and remove actions.
        levelsTable.setModel(new DefaultTableModel(
                new Object[][]{

                },
                new String[]{
                    "Level"
                }
        ) {
            Class[] types = new Class[]{
                Double.class
            };
            boolean[] canEdit = new boolean[]{
                false
            };

            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        levelsTable.setShowHorizontalLines(false);
        levelsTable.setShowVerticalLines(false);
        resultsScroll.setViewportView(levelsTable);

        removeRowsButton.setText(bundle.getString("O2TempConfigStepPanel.removeRowsButton.text")); // NOI18N
        removeRowsButton.setToolTipText(bundle.getString("O2TempConfigStepPanel.removeRowsButton.toolTipText")); // NOI18N
        removeRowsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeRowsButtonActionPerformed(evt);
            }
        });

        unitLabel2.setText(bundle.getString("O2TempConfigStepPanel.unitLabel2.text")); // NOI18N

        GroupLayout levelsPanelLayout = new GroupLayout(levelsPanel);
        levelsPanel.setLayout(levelsPanelLayout);
        levelsPanelLayout.setHorizontalGroup(
                levelsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(levelsPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(levelsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(resultsScroll, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                .addGroup(GroupLayout.Alignment.TRAILING, levelsPanelLayout.createSequentialGroup()
                                        .addGroup(levelsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(removeRowsButton)
                                                .addComponent(levelCombo, 0, 161, Short.MAX_VALUE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(unitLabel2)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(addRowButton)))
                        .addContainerGap())
        );
        levelsPanelLayout.setVerticalGroup(
                levelsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(levelsPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(levelsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(levelCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(addRowButton)
                                .addComponent(unitLabel2))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(removeRowsButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(resultsScroll, GroupLayout.DEFAULT_SIZE, 70, Short.MAX_VALUE)
                        .addContainerGap())
        );

        eqTimeField.setToolTipText(bundle.getString("O2TempConfigStepPanel.eqTimeField.toolTipText")); // NOI18N
        eqTimeField.setMaxSeconds(3600);
        eqTimeField.setMinSeconds(60);
        eqTimeField.setSeconds(180);

        tempRangeLabel.setText(bundle.getString("O2TempConfigStepPanel.tempRangeLabel.text")); // NOI18N

        deviationField.setText(bundle.getString("O2TempConfigStepPanel.deviationField.text")); // NOI18N
        deviationField.setToolTipText(bundle.getString("O2TempConfigStepPanel.deviationField.toolTipText")); // NOI18N

        unitLabel1.setText(bundle.getString("O2TempConfigStepPanel.unitLabel1.text")); // NOI18N

        avgItemsLabel.setText(bundle.getString("O2TempConfigStepPanel.avgItemsLabel.text")); // NOI18N
        avgItemsLabel.setToolTipText(bundle.getString("O2TempConfigStepPanel.avgItemsLabel.toolTipText")); // NOI18N

        tempAvgSpinner.setModel(new SpinnerNumberModel(3, 1, 20, 1));
        tempAvgSpinner.setToolTipText(bundle.getString("O2TempConfigStepPanel.tempAvgSpinner.toolTipText")); // NOI18N

        itemsLabel.setText(bundle.getString("O2TempConfigStepPanel.itemsLabel.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(levelsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(eqLabel)
                                                .addComponent(tempRangeLabel)
                                                .addComponent(avgItemsLabel))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                .addComponent(eqTimeField, GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                                                .addComponent(deviationField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(tempAvgSpinner))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(unitLabel1)
                                                .addComponent(itemsLabel))
                                        .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(eqLabel)
                                .addComponent(eqTimeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(tempRangeLabel)
                                .addComponent(deviationField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(unitLabel1))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(avgItemsLabel)
                                .addComponent(tempAvgSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(itemsLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(levelsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Parses the combo box's current text with stdFmt and appends it as one Double row. Duplicate
     * levels are accepted. On a parse error, a message is shown and the text is kept; on success,
     * the change is signalled and the editor is cleared, which disables the add button again.
     */
    private void addRowButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addRowButtonActionPerformed
        DefaultTableModel model = (DefaultTableModel) levelsTable.getModel();
        try {
            double level = stdFmt.parseDouble((String) levelCombo.getSelectedItem());
            model.addRow(new Object[]{level});
        } catch (ParseException e) {
            DialogUtils.showErrorMessage("Invalid number format");
            return;
        }
        fireChanged();
        levelCombo.setSelectedItem("");
    }//GEN-LAST:event_addRowButtonActionPerformed

    /**
     * Does the same removal as the Delete key binding set up in the constructor.
     */
    private void removeRowsButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeRowsButtonActionPerformed
        deleteSelectedRows();
    }//GEN-LAST:event_removeRowsButtonActionPerformed

}
