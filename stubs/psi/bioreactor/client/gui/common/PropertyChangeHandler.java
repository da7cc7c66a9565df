// Stand-in for the host client's psi.bioreactor.client.gui.common.PropertyChangeHandler: binds one Swing
// component to a sub-system property. A server packet of one of its operations ("a|b") makes it call
// handlePropChange on the event thread (op null: the first showing, at register); what the person
// does (Enter or leaving a text field, choosing, clicking) is sent as createOutgoing("set-" + first op).
// Values it shows itself are not sent back; a text its field's validator refuses is not sent.
package psi.bioreactor.client.gui.common;

import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.formatting.MyIntFormatter;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.core.gui.validators.NumberValidator;
import psi.bioreactor.message.packet.PacketOperationHandler;

public abstract class PropertyChangeHandler {

    private static final MyDecimalFormatter NUMBER = new MyDecimalFormatter("0.###");
    private final DeviceSubSystem sys;
    private final List<String> ops;
    private final JComponent component;
    private MyIntFormatter intFmt;
    /** How the component's value is read: as it is, as a whole number or as a number. */
    private boolean asInt, asNumber, registered;
    private boolean showing;
    private String shownText;

    private final PacketOperationHandler listener = new PacketOperationHandler() {
        @Override
        public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
            if (ops.contains(op))
                EventQueue.invokeLater(() -> {
                    if (registered)
                        handlePropChange(op, isError);
                });
        }
    };
    private final ActionListener action = e -> send();
    private final FocusListener focus = new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
            if (!text().equals(shownText))
                send();
        }
    };

    /** An operation name or several separated by "|"; the first names the property. */
    public PropertyChangeHandler(DeviceSubSystem sys, String ops, JComponent component) {
        this.sys = sys;
        this.ops = Arrays.asList(ops.split("\\|"));
        this.component = component;
    }

    protected abstract void handlePropChange(String op, boolean isError);

    public static class Outgoing {
        private final String op;
        private final Object[] params;

        public Outgoing(String op, Object[] params) {
            this.op = op;
            this.params = params;
        }
    }

    /** What a change sends: the default operation with the component's value (none for a button). */
    protected Outgoing createOutgoing(String defaultOp) throws ParseException {
        Object v = getFieldValue();
        return new Outgoing(defaultOp, v == null ? new Object[0] : new Object[] {v});
    }

    /** The component's value: a selection (index or item), a check, or the parsed text of a field. */
    protected Object getFieldValue() throws ParseException {
        if (component instanceof JComboBox) {
            JComboBox<?> combo = (JComboBox<?>) component;
            Object item = combo.getSelectedItem();
            if (asInt)
                return combo.getSelectedIndex();
            return item instanceof AccessoryComboWrapper ? keyOf((AccessoryComboWrapper) item) : item;
        }
        if (component instanceof JToggleButton)
            return ((JToggleButton) component).isSelected();
        if (component instanceof AbstractButton)
            return null;
        if (component instanceof ValidatedTextField && !((ValidatedTextField) component).isCorrect())
            throw new ParseException("Refused: " + text(), 0);
        if (asInt)
            return intFmt != null ? intFmt.parseInt(text()) : (int) Math.round(NUMBER.parseDouble(text()));
        return asNumber ? (Object) NUMBER.parseDouble(text()) : text();
    }

    protected void setValue(int v) {
        if (component instanceof JComboBox)
            show(() -> {
                if (v >= 0 && v < ((JComboBox<?>) component).getItemCount())
                    ((JComboBox<?>) component).setSelectedIndex(v);
            });
        else
            setText(intFmt != null ? intFmt.format(v) : Integer.toString(v));
    }

    protected void setValue(double v) {
        NumberValidator<?> nv = component instanceof ValidatedTextField ? ((ValidatedTextField) component).getValidator() : null;
        setText(nv != null ? nv.format(v) : NUMBER.format(v));
    }

    protected void setValue(boolean v) {
        if (component instanceof AbstractButton)
            show(() -> ((AbstractButton) component).setSelected(v));
    }

    protected void setValue(Object v) {
        if (component instanceof JComboBox)
            show(() -> ((JComboBox<?>) component).setSelectedItem(v));
        else
            setText(String.valueOf(v));
    }

    public void register() {
        register(true, null);
    }

    /** Starts following the property; refresh shows its current value at once, intFmt reads whole numbers. */
    public void register(boolean refresh, MyIntFormatter intFmt) {
        this.intFmt = intFmt;
        asInt |= intFmt != null;
        registered = true;
        sys.addOperationHandler(listener);
        if (component instanceof JComboBox)
            ((JComboBox<?>) component).addActionListener(action);
        else if (component instanceof AbstractButton)
            ((AbstractButton) component).addActionListener(action);
        else if (component instanceof JTextField) {
            ((JTextField) component).addActionListener(action);
            component.addFocusListener(focus);
        }
        if (refresh)
            handlePropChange(null, false);
    }

    public void registerInt() {
        asInt = true;
        register();
    }

    public void registerNumber() {
        asNumber = true;
        register();
    }

    public void unregister() {
        registered = false;
        sys.removeOperationHandler(listener);
        if (component instanceof JComboBox)
            ((JComboBox<?>) component).removeActionListener(action);
        else if (component instanceof AbstractButton)
            ((AbstractButton) component).removeActionListener(action);
        else if (component instanceof JTextField)
            ((JTextField) component).removeActionListener(action);
        component.removeFocusListener(focus);
    }

    private void send() {
        if (showing)
            return;
        try {
            Outgoing out = createOutgoing("set-" + ops.get(0));
            shownText = text();
            sys.sendPacketC(out.op, out.params);
        } catch (ParseException e) {
            handlePropChange(null, false);
        }
    }

    private void setText(String t) {
        shownText = t;
        show(() -> {
            if (component instanceof JTextComponent)
                ((JTextComponent) component).setText(t);
            else if (component instanceof JLabel)
                ((JLabel) component).setText(t);
        });
    }

    /** Changes the component without sending the change. */
    private void show(Runnable change) {
        showing = true;
        try {
            change.run();
        } finally {
            showing = false;
        }
    }

    private static String keyOf(AccessoryComboWrapper w) {
        return w.getKey() == null ? "" : w.getKey();
    }

    private String text() {
        return component instanceof JTextComponent ? ((JTextComponent) component).getText()
                : component instanceof JLabel ? ((JLabel) component).getText() : "";
    }
}
