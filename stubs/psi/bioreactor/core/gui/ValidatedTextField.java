// Stand-in for the host's psi.bioreactor.core.gui.ValidatedTextField: a text field (or a wrapped one,
// such as a combo box editor) whose text a validator checks as it is typed; wrong text shows pink.
package psi.bioreactor.core.gui;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import psi.bioreactor.core.gui.validators.ChangeListener;
import psi.bioreactor.core.gui.validators.NumberValidator;

public class ValidatedTextField extends JTextField {

    private static final Color WRONG = new Color(255, 200, 200);
    private JTextField target;
    private NumberValidator<?> validator;
    private ChangeListener listener;
    private final DocumentListener docListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            check();
        }

        public void removeUpdate(DocumentEvent e) {
            check();
        }

        public void changedUpdate(DocumentEvent e) {
            check();
        }
    };

    public ValidatedTextField() {
        watch(this);
    }

    public ValidatedTextField(JTextField wrapped) {
        watch(wrapped);
    }

    public void setValidator(NumberValidator<?> v) {
        validator = v;
        check();
    }

    public void setValidator(JTextField field, NumberValidator<?> v) {
        watch(field);
        setValidator(v);
    }

    public NumberValidator<?> getValidator() {
        return validator;
    }

    public void setChangeListener(ChangeListener l) {
        listener = l;
    }

    public boolean isCorrect() {
        return validator == null || validator.validate(target.getText()) != null;
    }

    /** The validated number (Double or Long), the text without a validator, null where wrong. */
    public Object getValue() {
        return validator == null ? target.getText() : validator.validate(target.getText());
    }

    private void watch(JTextField field) {
        if (target != null)
            target.getDocument().removeDocumentListener(docListener);
        target = field;
        field.getDocument().addDocumentListener(docListener);
    }

    protected void check() {
        if (target == null)
            return;
        target.setBackground(isCorrect() ? UIManager.getColor("TextField.background") : WRONG);
        if (listener != null)
            listener.changed(this);
    }
}
