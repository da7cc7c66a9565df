/*
 * Builds a small Swing form for choosing the level subsystem's mode and keeps it bound to that
 * subsystem. The constructor first lays out a label and a combo box, then creates a
 * PropertyChangeHandler from the subsystem, the property name "mode" and the combo box. unregister
 * detaches that handler when the panel is discarded, and getTitle takes the panel title from the
 * subsystem's name.
 */
package psi.bioreactor.plugin.def.client.br.level;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import psi.bioreactor.client.gui.common.PropertyChangeHandler;
import psi.bioreactor.client.gui.controldeck.ControlPanel;

/**
 * Control panel of the level subsystem.
 */
@Deprecated
public class LevelControlPanel extends ControlPanel {

    private LevelSubSystem sys;
    private PropertyChangeHandler modeHandler;
    /**
     * Holds the two mode choices; it is created in initComponents and then handed to the mode
     * handler.
     */
    private JComboBox<String> modeCombo;
    private JLabel modeLabel;
    
    public LevelControlPanel(LevelSubSystem sys) {
        // Must run before the handler is built, because the handler is given modeCombo, which is
        // still null until this call.
        initComponents();
        this.sys = sys;
        modeHandler = new PropertyChangeHandler(sys, "mode", modeCombo) {
            @Override
            protected void handlePropChange(String op, boolean isError) {
                // nothing for display
            }
        };
        // Each registration here is undone by modeHandler.unregister() in unregister().
        modeHandler.registerInt();
    }
  
    @Override
    public String getTitle() {
        return sys.getName();
    }

    @Override
    public void unregister() {
        // Clearing the field after unregistering makes any later call do nothing instead of
        // unregistering twice.
        if (modeHandler != null) {
            modeHandler.unregister();
            modeHandler = null;
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        modeCombo = new JComboBox<String>();
        modeLabel = new JLabel();

        setLayout(new GridBagLayout());

        // The order of this list fixes which index each mode text has in the combo box.
        modeCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "OD regulator slave", "Always active" }));
        ResourceBundle bundle = ResourceBundle.getBundle("def/Bundle"); // NOI18N
        modeCombo.setToolTipText(bundle.getString("LevelControlPanel.modeCombo.toolTipText")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // The combo box sits in column 1 of the single row, and with weightx 1.0 and horizontal
        // fill it takes all spare width.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        add(modeCombo, gridBagConstraints);

        modeLabel.setText(bundle.getString("LevelControlPanel.modeLabel.text")); // NOI18N
        modeLabel.setToolTipText(bundle.getString("LevelControlPanel.modeLabel.toolTipText")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        // The label takes column 0 at its natural size; its right inset is 0 because the combo
        // box's left inset of 6 already separates the two.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 6, 6, 0);
        add(modeLabel, gridBagConstraints);
    }

}
