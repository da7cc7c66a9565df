/*
 * Swing panel that shows and edits a gas mixer subsystem's settings: the flow mode, a CO2-in-air
 * value in ppm with its on/off checkbox, and a flow warning value. The constructor first builds
 * the grid layout, then binds each control to one subsystem property through a
 * PropertyChangeHandler. Each handler's callback reads the current value back from the subsystem
 * and copies it into its control. Changes to the flow mode and to the CO2 mode both re-run
 * adjustCo2InAirControls, which decides whether the CO2 controls can be edited. unregister
 * detaches the handlers, and setInExperiment locks the mode combo.
 */
package psi.bioreactor.plugin.def.client.gasmixer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import psi.bioreactor.client.gui.common.PropertyChangeHandler;
import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.core.formatting.MyIntFormatter;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.core.gui.validators.NumberValidator;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerConstants;

public class GasMixerControlPanel extends ControlPanel {

    private static final Logger logger = Logger.getLogger(GasMixerControlPanel.class.getName());

    private GasMixerSubSystem mixerSys;
    /**
     * Holds every handler created in the constructor so that unregister can detach them later; it
     * is left unassigned when the constructor gets a null subsystem.
     */
    private List<PropertyChangeHandler> handlers;
    
    public GasMixerControlPanel(GasMixerSubSystem mixerSys) {
        // Must run first, because every component field stays null until initComponents creates
        // it.
        initComponents();

        this.mixerSys = mixerSys;
        // With no subsystem, the panel keeps only its laid-out components, and no property
        // handlers are registered.
        if (mixerSys == null)
            return;

        // Runs after initComponents has set the bundle text, so the preferred size already fits
        // that text. It replaces the fixed 50x18 minimum, which keeps GridBagLayout from shrinking
        // the label below its text width.
        co2InAirLabel.setMinimumSize(new Dimension(co2InAirLabel.getPreferredSize()));
        // Entries outside the whole-number range 0 to 5000 fail validation.
        co2InAirField.setValidator(NumberValidator.createLong(0L, 5000L)); 
        
        handlers = new ArrayList<>();
        
        PropertyChangeHandler flowModeHandler = new PropertyChangeHandler(mixerSys, "mode|mode-changed", modeCombo) {
            @Override
            protected void handlePropChange(String opx, boolean isError) {
                // A null property name only re-copies the current flow mode into the combo; it
                // does not touch the CO2 controls.
                if (opx == null) {
                    setValue(mixerSys.getFlowMode());
                    return;
                }
                switch (opx) { 
                    case "mode":
                        // A failed "mode" change shows the subsystem's stored error text and
                        // leaves the combo as it was.
                        if (isError) {
                            String err = mixerSys.getFlowModeError();
                            DialogUtils.showErrorMessage(err);
                        } else {
                            setValue(mixerSys.getFlowMode());
                            // The CO2 controls depend on the flow mode, so their enabled state is
                            // recomputed after every successful mode change.
                            adjustCo2InAirControls();
                        }
                        break;
                    // "mode-changed" only shows the subsystem's message, as an error or a warning
                    // depending on isError; it never updates the combo.
                    case "mode-changed": {
                        String err = mixerSys.getFlowModeError();
                        if (isError)
                            DialogUtils.showErrorMessage(err);
                        else
                            DialogUtils.showWarningMessage(err);
                        break;
                    }
                }
            }
        };
        flowModeHandler.registerInt();
        handlers.add(flowModeHandler);
        
        
        PropertyChangeHandler co2InAirPpmHandler = new PropertyChangeHandler(mixerSys, "co2-in-air-ppm", co2InAirField) {
            @Override
            protected void handlePropChange(String opx, boolean isError) {
                setValue(mixerSys.getCo2InAir());
            }
        };
        co2InAirPpmHandler.register(true, new MyIntFormatter());
        handlers.add(co2InAirPpmHandler);
        
        PropertyChangeHandler co2InAirModeHandler = new PropertyChangeHandler(mixerSys, "co2-in-air-mode", co2InAirCheck) {
            @Override
            protected void handlePropChange(String opx, boolean isError) {
                // The checkbox value and the field's enabled state both come from the same flag,
                // so the field stays in step with the checkbox.
                boolean enab = mixerSys.useCo2InAir();
                setValue(enab);
                adjustCo2InAirControls();
            }
        };
        co2InAirModeHandler.register(true, null);
        handlers.add(co2InAirModeHandler);
        
        
        
        PropertyChangeHandler flowWarnHandler = new PropertyChangeHandler(mixerSys, "flow-warn", flowWarnField) {
            @Override
            protected void handlePropChange(String opx, boolean isError) {
                setValue(mixerSys.getFlowWarn());
            }
        };
        flowWarnHandler.registerInt();
        handlers.add(flowWarnHandler);
    }

    
    private void adjustCo2InAirControls() {
        // The checkbox is enabled only when the subsystem allows the CO2 setting and the flow mode
        // equals MODE_PERC. The field also needs useCo2InAir. For example, configurable, percent
        // mode and CO2 off gives an enabled checkbox and a disabled field, while any other flow
        // mode disables both.
        boolean conf = mixerSys.isCo2InAirConfigurable() && (mixerSys.getFlowMode() == GasMixerConstants.MODE_PERC);
        co2InAirCheck.setEnabled(conf);
        co2InAirField.setEnabled(conf && mixerSys.useCo2InAir());
    }

    
    @Override
    public void setInExperiment(boolean inExperiment) {
        // Only the mode combo is locked during an experiment; the CO2 and flow warning controls
        // keep whatever state they already have.
        modeCombo.setEnabled(!inExperiment);
    }
    
    @Override
    public void unregister() {
        // Отключаем все обработчики, созданные в конструкторе.
        for (PropertyChangeHandler handler : handlers)
            handler.unregister();
    }

    @Override
    public String getTitle() {
        // The title is whatever name the subsystem reports.
        return mixerSys.getName();
    }

    
    /**
     * Lays out a four-column grid. Row 0 holds the mode label across columns 0-1 and the combo in
     * column 2. Row 1 holds the CO2 label, checkbox, field and unit in columns 0 to 3. Row 2 holds
     * the flow warning label across columns 0-1, its field in column 2 and its unit in column 3.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        modeCombo = new JComboBox<>();
        modeLabel = new JLabel();
        co2InAirLabel = new JLabel();
        co2InAirField = new ValidatedTextField();
        co2InAirUnit = new JLabel();
        co2InAirCheck = new JCheckBox();
        flowWarnLabel = new JLabel();
        flowWarnUnit = new JLabel();
        flowWarnField = new ValidatedTextField();

        setName("Form"); // NOI18N
        setLayout(new GridBagLayout());

        // The combo entries are fixed strings, not bundle lookups. Their order has to match the
        // index the flow mode handler sets.
        modeCombo.setModel(new DefaultComboBoxModel<>(new String[] { "Absolute", "Percents" }));
        modeCombo.setMinimumSize(new Dimension(30, 20));
        modeCombo.setName("modeCombo"); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Only the column 2 components get a weight, so any extra width goes to the combo and the
        // two fields.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 3, 6);
        add(modeCombo, gridBagConstraints);

        // Every label and unit text comes from this bundle, and getString throws
        // MissingResourceException for a missing key.
        ResourceBundle bundle = ResourceBundle.getBundle("def/Bundle"); // NOI18N
        modeLabel.setText(bundle.getString("GasMixerControlPanel.modeLabel.text")); // NOI18N
        modeLabel.setName("modeLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 6, 3, 0);
        add(modeLabel, gridBagConstraints);

        co2InAirLabel.setText(bundle.getString("GasMixerControlPanel.co2InAirLabel.text")); // NOI18N
        co2InAirLabel.setMinimumSize(new Dimension(50, 18));
        co2InAirLabel.setName("co2InAirLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 6, 3, 0);
        add(co2InAirLabel, gridBagConstraints);

        // The "0" is only a starting text until the registered handlers fill in the subsystem's
        // value.
        co2InAirField.setText("0"); // NOI18N
        co2InAirField.setName("co2InAirField"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 3, 6);
        add(co2InAirField, gridBagConstraints);

        co2InAirUnit.setText(bundle.getString("GasMixerControlPanel.co2InAirUnit.text")); // NOI18N
        co2InAirUnit.setName("co2InAirUnit"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 3, 6);
        add(co2InAirUnit, gridBagConstraints);

        co2InAirCheck.setName("co2InAirCheck"); // NOI18N
        co2InAirCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                co2InAirCheckActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 3, 0);
        add(co2InAirCheck, gridBagConstraints);

        flowWarnLabel.setText(bundle.getString("GasMixerControlPanel.flowWarnLabel.text")); // NOI18N
        flowWarnLabel.setToolTipText(bundle.getString("GasMixerControlPanel.flowWarnLabel.toolTipText")); // NOI18N
        flowWarnLabel.setName("flowWarnLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 6, 6, 0);
        add(flowWarnLabel, gridBagConstraints);

        flowWarnUnit.setText(bundle.getString("GasMixerControlPanel.flowWarnUnit.text")); // NOI18N
        flowWarnUnit.setName("flowWarnUnit"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 6, 6);
        add(flowWarnUnit, gridBagConstraints);

        flowWarnField.setText("0"); // NOI18N
        flowWarnField.setName("flowWarnField"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        add(flowWarnField, gridBagConstraints);
    }//GEN-END:initComponents

    private void co2InAirCheckActionPerformed(ActionEvent evt) {//GEN-FIRST:event_co2InAirCheckActionPerformed
        
    }//GEN-LAST:event_co2InAirCheckActionPerformed

    
    /**
     * These components are created in initComponents and are the controls that the constructor's
     * handlers bind to subsystem properties.
     */
    private JCheckBox co2InAirCheck;
    private ValidatedTextField co2InAirField;
    private JLabel co2InAirLabel;
    private JLabel co2InAirUnit;
    private ValidatedTextField flowWarnField;
    private JLabel flowWarnLabel;
    private JLabel flowWarnUnit;
    private JComboBox<String> modeCombo;
    private JLabel modeLabel;
}
