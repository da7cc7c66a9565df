/*
 * Swing panel that lets the user pick which OD sensor the turbidostat observes and, optionally,
 * which pump supplies its inflow. The constructor fills each combo from accessories in the
 * subsystem's group whose keys match a pattern. It then registers PropertyChangeHandlers that bind
 * each combo to a subsystem property and, when that property changes, set the combo from the
 * subsystem's current key field. unregister detaches those handlers again.
 */
package psi.bioreactor.plugin.def.client.common.turbidostat;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.gui.common.AccessoryComboWrapper;
import psi.bioreactor.client.gui.common.PropertyChangeHandler;
import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Group;
import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.plugin.def.client.common.od.OdSensorsSubSystem;

public class TurbidostatControlPanel extends ControlPanel {

  private static final Logger logger = Logger.getLogger(TurbidostatControlPanel.class.getName());

  private TurbidostatSubSystem turbidoSys;
  private PropertyChangeHandler odSelHandler;
  private PropertyChangeHandler flowSelHandler;

  public TurbidostatControlPanel(TurbidostatSubSystem turbidoSys, boolean allowInFlowConfig) {
    initComponents();

    this.turbidoSys = turbidoSys;
    // With a null subsystem only the empty components are built, and no combo models or handlers
    // are set up.
    if (turbidoSys == null) {
      return;
    }

    // OD sensors are looked up under the OD subsystem key for the same system index, matching
    // accessory names od- followed by digits, such as od-0 or od-12.
    String odSysKey = OdSensorsSubSystem.buildKey(turbidoSys.getSysIdx());
    Pattern odPattern = AccessoryBase.buildPattern(odSysKey, "od-[0-9]+");
    Collection<ClientAccessoryBase<?, ?>> odAccList = turbidoSys.getGroup().accessories(odPattern,
            false);
    // The array is sized from the collection and filled in its iteration order, which becomes the
    // order of the combo entries.
    AccessoryComboWrapper odWrappers[] = new AccessoryComboWrapper[odAccList.size()];
    int i = 0;
    for (ClientAccessoryBase<?, ?> odAcc : odAccList) {
      odWrappers[i++] = new AccessoryComboWrapper(odAcc);
    }
    odSelectionCombo.setModel(new DefaultComboBoxModel<>(odWrappers));

    odSelHandler = new PropertyChangeHandler(turbidoSys, "od-selection", odSelectionCombo) {

      @Override
      protected void handlePropChange(String opx, boolean isError) {
        // A fresh wrapper is built from the subsystem's current odSensKey each time the
        // od-selection property changes, and is passed to the handler's setValue.
        setValue(new AccessoryComboWrapper(turbidoSys.odSensKey));
      }
    };
    odSelHandler.register();

    // When inflow configuration is not allowed, the combo and its label are hidden rather than
    // removed, and flowSelHandler stays null.
    flowSelectionCombo.setVisible(allowInFlowConfig);
    selectedFlowLabel.setVisible(allowInFlowConfig);
    if (allowInFlowConfig) {
      List<ClientAccessoryBase<?, ?>> flowAccList = new ArrayList<>();
      Group group = turbidoSys.getGroup();
      // Candidates come from two key patterns and keep this order: accessories pump-0 to pump-7
      // under "pumps", then an accessory named "pump" under any subsystem named pumps followed by
      // digits.
      Pattern brPattern = AccessoryBase.buildPattern("pumps", "pump-[0-7]");
      flowAccList.addAll(group.accessories(brPattern, true));
      Pattern ppPattern = AccessoryBase.buildPattern("pumps-[0-9]+", "pump");
      flowAccList.addAll(group.accessories(ppPattern, true));

      // first entry is the empty selection
      AccessoryComboWrapper flowWrappers[] = new AccessoryComboWrapper[flowAccList.size() + 1];
      flowWrappers[0] = new AccessoryComboWrapper();
      // j starts at 1, so pumps fill indices 1 to n; with three pumps found, the model holds four
      // entries.
      int j = 1;
      for (ClientAccessoryBase<?, ?> flowAcc : flowAccList) {
        flowWrappers[j++] = new AccessoryComboWrapper(flowAcc);
      }
      flowSelectionCombo.setModel(new DefaultComboBoxModel<>(flowWrappers));

      flowSelHandler = new PropertyChangeHandler(turbidoSys, "inflow-selection",
              flowSelectionCombo) {

        @Override
        protected void handlePropChange(String opx, boolean isError) {
          // As with the OD combo, each inflow-selection change passes setValue a new wrapper built
          // from the subsystem's current inFlowRegKey.
          setValue(new AccessoryComboWrapper(turbidoSys.inFlowRegKey));
        }
      };
      flowSelHandler.register();
    }
  }

  @Override
  public void unregister() {
    // Only the inflow handler is optional, so it alone is null-checked; the OD handler exists
    // whenever a subsystem was given.
    odSelHandler.unregister();
    if (flowSelHandler != null) {
      flowSelHandler.unregister();
    }
  }

  @Override
  public String getTitle() {
    return turbidoSys.getName();
  }

  /**
   * Places the components on a two-row GridBagLayout: row 0 holds the OD label and combo, row 1
   * the inflow label and combo. Only the combos have horizontal weight and fill, so they take any
   * extra width. The tooltip and label texts are read from the def/Bundle resource bundle.
   */
  private void initComponents() {
    // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
    odSelectionCombo = new JComboBox<>();
    observedOdLabel = new JLabel();
    selectedFlowLabel = new JLabel();
    flowSelectionCombo = new JComboBox<>();

    //======== this ========
    setName("Form");
    setLayout(new GridBagLayout());
    ResourceBundle bundle = ResourceBundle.getBundle("def/Bundle");

    //---- odSelectionCombo ----
    odSelectionCombo.setToolTipText(bundle.getString("TurbidostatControlPanel.odSelectionCombo.toolTipText"));
    odSelectionCombo.setName("odSelectionCombo");
    add(odSelectionCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(6, 6, 6, 6), 0, 0));

    //---- observedOdLabel ----
    observedOdLabel.setText(bundle.getString("TurbidostatControlPanel.observedOdLabel.text"));
    observedOdLabel.setName("observedOdLabel");
    add(observedOdLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(6, 6, 6, 0), 0, 0));

    //---- selectedFlowLabel ----
    selectedFlowLabel.setText(bundle.getString("TurbidostatControlPanel.selectedFlowLabel.text"));
    selectedFlowLabel.setName("selectedFlowLabel");
    add(selectedFlowLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 6, 6, 0), 0, 0));

    //---- flowSelectionCombo ----
    flowSelectionCombo.setName("flowSelectionCombo");
    add(flowSelectionCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 6, 6, 6), 0, 0));
    // JFormDesigner - End of component initialization  //GEN-END:initComponents
  }

  // JFormDesigner - Variables declaration - DO NOT MODIFY //GEN-BEGIN:variables
  private JComboBox<AccessoryComboWrapper> odSelectionCombo;
  private JLabel observedOdLabel;
  private JLabel selectedFlowLabel;
  private JComboBox<AccessoryComboWrapper> flowSelectionCombo;
  // JFormDesigner - End of variables declaration  //GEN-END:variables
}
