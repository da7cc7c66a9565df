/*
 * Swing panel that edits one pump's rotation, flow and maximum medium amount, offers a
 * reset-amount button, and shows the valve count. The constructor builds the components and then
 * ties each control to a PropertyChangeHandler on the pumps subsystem. Each handler refreshes its
 * control from the pump or usage object when its property changes, and builds an outgoing message
 * whose first parameter is the pump index. Two packet handlers follow: one on the experiment
 * subsystem enables the flow field depending on whether the pump has a controller, and one on the
 * pumps subsystem shows or hides the panel as the pump is added or removed. unregister detaches
 * the handlers the constructor attached.
 */
package psi.bioreactor.plugin.def.client.common.pumps;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import psi.bioreactor.client.experiment.ExperimentSubSystem;
import psi.bioreactor.client.gui.common.PropertyChangeHandler;
import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.Group;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.core.gui.validators.NumberValidator;
import psi.bioreactor.message.packet.PacketOperationHandler;
import psi.bioreactor.plugin.def.core.common.pumps.PumpBase;

/**
 * Panel to control flow of a pump
 */
public class PumpControlPanel extends ControlPanel
{
    
    /**
     * Indices into the combo model, which initComponents fills in the order "Left", "Right".
     */
    private static final int ROT_LEFT_IDX = 0;
    private static final int ROT_RIGHT_IDX = 1;
    
    /**
     * Captured once in the constructor. pumpKey is matched against acc-add/acc-remove packets, and
     * pumpIdx is the first parameter of every outgoing message and the key for looking up the pump
     * again in setActivated.
     */
    private String pumpKey;
    private int pumpIdx;
    private String title;
    
    private PumpsSubSystem sys;
    
    private PropertyChangeHandler resetAmountHandler;
    private PropertyChangeHandler maxAmountHandler;
    private PacketOperationHandler accControlHandler;
    private PropertyChangeHandler rotateHandler;
    private PropertyChangeHandler flowHandler;
    
    private PacketOperationHandler addRemoveHandler;
    
    /**
     * amount supplies the value shown in the max-medium field. With a null pump only the
     * components are built: no handler is attached and sys stays null.
     */
    public PumpControlPanel(PumpsSubSystem sys, final Pump pump, final PumpMediumUsage amount)
    {
        // Must come first, because every later step uses fields that this call creates.
        initComponents();
        if (pump == null)
        {
            return;
        }
        
        this.sys = sys;
        pumpKey = pump.getKey();
        pumpIdx = pump.getPumpIdx();

        title = pump.getName();
        
        // The title is set only when the border is a CompoundBorder. Its inside border is then
        // cast to TitledBorder.
        Border border = getBorder();
        if (border instanceof CompoundBorder)
        {
            CompoundBorder cb = (CompoundBorder) border;
            TitledBorder tb = (TitledBorder) cb.getInsideBorder();
            tb.setTitle(pump.getName());
        }
        
        // Any rotation other than RIGHT selects Left.
        if (pump.getRotation() == PumpBase.RIGHT)
        {
            rotatesCombo.setSelectedIndex(ROT_RIGHT_IDX);
        }
        else
        {
            rotatesCombo.setSelectedIndex(ROT_LEFT_IDX);
        }
        
        updateValves(pump);
        
        accControlHandler = new PacketOperationHandler("acc-control")
        {
            @Override
            public void handlePacket(Object connId, String op, ParBase o, boolean isError)
            {
                if ("acc-control".equals(op))
                {
                    // The pump key is the first item of the packet. The flow field is editable
                    // only while getControlledBy returns non-null.
                    String accKey = o.getItem(0).getString();
                    if (accKey.equals(pump.getKey()))
                    {
                        flowField.setEnabled(pump.getControlledBy() != null);
                    }
                }
            }
        };
        
        // Attached only when the group has an experiment subsystem. Otherwise flow editability
        // stays as set a few lines below.
        ExperimentSubSystem expSys = sys.getGroup().getExperimentSys();
        if (expSys != null)
        {
            expSys.addOperationHandler(accControlHandler);
        }

        rotateHandler = new PropertyChangeHandler(sys, "rotation", rotatesCombo)
        {
            @Override
            protected void handlePropChange(String opx, boolean isError)
            {
                // Maps the pump's rotation back to a combo index: LEFT gives 0, anything else
                // gives 1.
                int comboIdx = pump.getRotation() == PumpBase.LEFT ? ROT_LEFT_IDX : ROT_RIGHT_IDX;
                setValue(comboIdx);
            }
            
            @Override
            protected PropertyChangeHandler.Outgoing createOutgoing(String defaultOp) throws ParseException
            {
                // The reverse mapping. For example, with Right selected on pump index 2, the
                // outgoing parameters are [2, PumpBase.RIGHT].
                int rot = rotatesCombo.getSelectedIndex() == ROT_LEFT_IDX ? PumpBase.LEFT : PumpBase.RIGHT;
                Object[] pars =
                {
                    pumpIdx, rot
                };
                return new PropertyChangeHandler.Outgoing(defaultOp, pars);
            }
        };
        rotateHandler.registerInt();
        
        // Entered flow is limited to the pump's own min and max.
        flowField.setValidator(NumberValidator.createDouble(pump.getMin(), pump.getMax()));
        flowField.setEnabled(pump.getControlledBy() != null);
        flowHandler = new PropertyChangeHandler(sys, "flow", flowField)
        {
            @Override
            protected void handlePropChange(String opx, boolean isError)
            {
                final double flow = pump.getFlow();
                // A NaN flow, which is a switched-off pump, is shown as 0 instead of NaN.
                setValue(Double.isNaN(flow) ? 0 : flow);
            }
            
            @Override
            protected PropertyChangeHandler.Outgoing createOutgoing(String defaultOp) throws ParseException
            {
                // The value read from the field is sent as [pumpIdx, flow]; for pump index 0 and a
                // field value of 12.5 this is [0, 12.5].
                Number flow = (Number) getFieldValue();
                return new PropertyChangeHandler.Outgoing(defaultOp,
                        new Object[]
                        {
                            pumpIdx,
                            flow,
                        });
            }
            
        };
        flowHandler.registerNumber();
        
        // Starts at "0", replacing the bundle text that initComponents set. The validator's lower
        // bound is 0.
        maxMediumAmountField.setText("0");
        maxMediumAmountField.setValidator(NumberValidator.createDouble(0d, Double.NaN));
        maxAmountHandler = new PropertyChangeHandler(sys, "max-amount", maxMediumAmountField)
        {
            @Override
            protected void handlePropChange(String opx, boolean isError)
            {
                // The maximum comes from the medium-usage accessory, not the pump; NaN is shown as
                // 0.
                double max = amount.getMax();
                setValue(Double.isNaN(max) ? 0 : max);
            }
            
            @Override
            protected PropertyChangeHandler.Outgoing createOutgoing(String defaultOp) throws ParseException
            {
                Number max = (Number) getFieldValue();
                return new PropertyChangeHandler.Outgoing(defaultOp,
                        new Object[]
                        {
                            pumpIdx,
                            max,
                        });
            }
        };
        maxAmountHandler.registerNumber();
        
        resetAmountHandler = new PropertyChangeHandler(sys, "reset-amount", resetAmountButton)
        {
            // The button holds no value, so there is nothing to refresh on a property change.
            @Override
            protected void handlePropChange(String opx, boolean isError)
            {
            }
            
            @Override
            protected PropertyChangeHandler.Outgoing createOutgoing(String defaultOp) throws ParseException
            {
                // The reset request carries only the pump index.
                return new PropertyChangeHandler.Outgoing(defaultOp,
                        new Object[]
                        {
                            pumpIdx,
                        });
            }
        };
        resetAmountHandler.register();
        
        // Unlike accControlHandler, this one is built without an operation name; the switch
        // ignores every op other than the two cases.
        addRemoveHandler = new PacketOperationHandler()
        {
            @Override
            public void handlePacket(Object connId, String op, ParBase o, boolean isError)
            {
                switch (op)
                {
                    case "acc-add":
                    {
                        // For acc-add the key is the first item of the packet, while for
                        // acc-remove the packet itself is the key string.
                        String key = o.getItem(0).getString();
                        if (key.equals(pumpKey))
                        {
                            setActivated(true);
                        }
                    }
                    break;
                    
                    case "acc-remove":
                    {
                        String key = o.getString();
                        if (key.equals(pumpKey))
                        {
                            setActivated(false);
                        }
                    }
                    break;
                    
                }
            }
        };
        // Attached to the pumps subsystem, so add/remove events arrive even when there is no
        // experiment subsystem.
        sys.addOperationHandler(addRemoveHandler);
        
        // Recomputes the layout after the valve labels' visibility and the titles and values
        // changed above.
        revalidate();
    }
    
    /**
     * Shows the valve-count row only when the pump has a valve array. The count is that array's
     * length, which Pump.createValves sets to PumpBase.VALVES_COUNT.
     */
    private void updateValves(Pump pump)
    {
        PumpValve[] valves = pump.valves();
        
        boolean hasValves = valves != null;
        valvesCountLabel.setVisible(hasValves);
        valvesCountVal.setVisible(hasValves);
        if (hasValves)
        {
            valvesCountVal.setText(Integer.toString(hasValves ? valves.length : 0));
        }
    }
    
    @Override
    public void moveRemoveDevice(Group fromGroup, Device device)
    {
        // When the device leaves a group, the panel stops listening to the experiment subsystem
        // reached through sys.
        ExperimentSubSystem expSys = sys.getGroup().getExperimentSys();
        if (expSys != null)
        {
            expSys.removeOperationHandler(accControlHandler);
        }
    }
    
    /**
     * Reattaches the acc-control handler when an experiment subsystem exists. Without one, the
     * flow field is enabled unconditionally, whereas the constructor requires a controller.
     */
    @Override
    public void moveAddDevice(Group toGroup, Device device)
    {
        ExperimentSubSystem expSys = sys.getGroup().getExperimentSys();
        if (expSys != null)
        {
            expSys.addOperationHandler(accControlHandler);
        }
        else // not part of an experiment => enable the flow field
        {
            flowField.setEnabled(true);
        }
    }
    
    @Override
    public String getTitle()
    {
        return title;
    }
    
    @Override
    public void unregister()
    {
        // Detaches the four property handlers, then the acc-control handler if an experiment
        // subsystem exists, then the add/remove handler.
        resetAmountHandler.unregister();
        maxAmountHandler.unregister();
        flowHandler.unregister();
        rotateHandler.unregister();
        ExperimentSubSystem expSys = sys.getGroup().getExperimentSys();
        if (expSys != null)
        {
            expSys.removeOperationHandler(accControlHandler);
        }
        sys.removeOperationHandler(addRemoveHandler);
    }
    
    /**
     * Return the index of the pump this component is responsible for.
     *
     * @return the pump's index
     */
    public int getPumpIdx()
    {
        return pumpIdx;
    }
    
    /**
     * Shows/hides the component, depending on the activation status of the pump
     * this component is responsible for. If the pump is not activated, the component's
     * visibility is set to {@code false}.
     *
     * @param activated true if the pump this component is responsible for is
     *                  activated, false otherwise
     */
    public void setActivated(boolean activated)
    {
        setVisible(activated);
        // The pump is looked up from the subsystem by pumpIdx, not taken from the constructor
        // argument. Flow is editable only when the pump is activated and has a controller. If no
        // pump is found at that index, flow stays disabled and the valve row is not refreshed.
        Pump pump = sys.getPump(pumpIdx);
        if (pump != null)
        {
            flowField.setEnabled(activated && pump.getControlledBy() != null);
            updateValves(pump);
        }
        else
        {
            flowField.setEnabled(false);
        }
    }
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {
        GridBagConstraints gridBagConstraints;

        rotatesLabel = new JLabel();
        valvesCountLabel = new JLabel();
        flowLabel = new JLabel();
        flowField = new ValidatedTextField();
        rotatesCombo = new JComboBox<>();
        valvesCountVal = new JLabel();
        amountUnit = new JLabel();
        resetAmountButton = new JButton();
        maxMediumLabel = new JLabel();
        maxMediumAmountField = new ValidatedTextField();
        flowUnit = new JLabel();

        setLayout(new GridBagLayout());

        ResourceBundle bundle = ResourceBundle.getBundle("def/Bundle"); // NOI18N
        rotatesLabel.setText(bundle.getString("PumpControlPanel.rotatesLabel.text")); // NOI18N
        rotatesLabel.setMaximumSize(new Dimension(200, 14));
        rotatesLabel.setMinimumSize(new Dimension(65, 14));
        rotatesLabel.setName("rotatesLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        add(rotatesLabel, gridBagConstraints);

        valvesCountLabel.setText(bundle.getString("PumpControlPanel.valvesCountLabel.text")); // NOI18N
        valvesCountLabel.setMaximumSize(new Dimension(200, 14));
        valvesCountLabel.setName("valvesCountLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        add(valvesCountLabel, gridBagConstraints);

        flowLabel.setText(bundle.getString("PumpControlPanel.flowLabel.text")); // NOI18N
        flowLabel.setMaximumSize(new Dimension(200, 14));
        flowLabel.setMinimumSize(new Dimension(65, 14));
        flowLabel.setName("flowLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        add(flowLabel, gridBagConstraints);

        // Shown until a value is set into the field.
        flowField.setText("10");
        flowField.setName("flowField"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        add(flowField, gridBagConstraints);

        // This order must match ROT_LEFT_IDX and ROT_RIGHT_IDX.
        rotatesCombo.setModel(new DefaultComboBoxModel<>(new String[] { "Left", "Right" }));
        rotatesCombo.setName("rotatesCombo"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        add(rotatesCombo, gridBagConstraints);

        valvesCountVal.setText(bundle.getString("PumpControlPanel.valvesCountVal.text")); // NOI18N
        valvesCountVal.setMaximumSize(new Dimension(200, 60));
        valvesCountVal.setMinimumSize(new Dimension(20, 15));
        valvesCountVal.setName("valvesCountVal"); // NOI18N
        valvesCountVal.setPreferredSize(new Dimension(60, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        add(valvesCountVal, gridBagConstraints);

        amountUnit.setText(bundle.getString("PumpControlPanel.amountUnit.text")); // NOI18N
        amountUnit.setName("amountUnit"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(12, 6, 0, 6);
        add(amountUnit, gridBagConstraints);

        resetAmountButton.setText(bundle.getString("PumpControlPanel.resetAmountButton.text")); // NOI18N
        resetAmountButton.setName("resetAmountButton"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The only vertical weight in the grid. Together with the NORTHWEST anchor, the last row
        // takes the extra height, which keeps all rows at the top.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        add(resetAmountButton, gridBagConstraints);

        maxMediumLabel.setText(bundle.getString("PumpControlPanel.maxMediumLabel.text")); // NOI18N
        maxMediumLabel.setToolTipText(bundle.getString("PumpControlPanel.maxMediumLabel.toolTipText")); // NOI18N
        maxMediumLabel.setName("maxMediumLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        add(maxMediumLabel, gridBagConstraints);

        maxMediumAmountField.setText(bundle.getString("PumpControlPanel.maxMediumAmountField.text")); // NOI18N
        maxMediumAmountField.setName("maxMediumAmountField"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        add(maxMediumAmountField, gridBagConstraints);

        flowUnit.setText(bundle.getString("PumpControlPanel.flowUnit.text")); // NOI18N
        flowUnit.setName("flowUnit"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        add(flowUnit, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel amountUnit;
    private ValidatedTextField flowField;
    private JLabel flowLabel;
    private JLabel flowUnit;
    private ValidatedTextField maxMediumAmountField;
    private JLabel maxMediumLabel;
    private JButton resetAmountButton;
    private JComboBox<String> rotatesCombo;
    private JLabel rotatesLabel;
    private JLabel valvesCountLabel;
    private JLabel valvesCountVal;
    // End of variables declaration//GEN-END:variables
}
