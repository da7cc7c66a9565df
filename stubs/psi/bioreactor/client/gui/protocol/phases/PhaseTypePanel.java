// Stand-in for the host client's psi.bioreactor.client.gui.protocol.phases.PhaseTypePanel: the editor
// panel of one protocol phase type, with methods for its number fields.
package psi.bioreactor.client.gui.protocol.phases;

import javax.swing.JPanel;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.core.gui.validators.ChangeListener;
import psi.bioreactor.core.gui.validators.NumberValidator;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.core.utils.NumberParser;

public abstract class PhaseTypePanel<T extends AbstractPhase<?>> extends JPanel {

    protected T phaseType;
    /** The value the previous phase ends with, NaN where there is none. */
    protected double lastValue = Double.NaN;

    public abstract T saveToModel(int phaseDuration);

    public abstract void loadFromModel(T phaseType);

    public abstract void setEditable(boolean editable);

    public abstract boolean checkCorrect();

    public abstract void setChangeListener(ChangeListener listener);

    protected void setNumField(ValidatedTextField field, double value) {
        NumberValidator<?> v = field.getValidator();
        field.setText(Double.isNaN(value) ? "" : v != null ? v.format(value) : new MyDecimalFormatter("0.###").format(value));
    }

    /** A validator of the phase scalar's range (scalarRange) or of any number. */
    protected NumberValidator<Double> createMinMaxValidator(boolean scalarRange) {
        Value s = phaseType == null ? null : phaseType.getScalar();
        return s != null && scalarRange ? NumberValidator.createDouble(s.getMin(), s.getMax())
                : NumberValidator.createDouble(Double.NaN, Double.NaN);
    }

    /** The field's number, or the previous phase's last value where the field has none. */
    protected double evalStartValue(double last, ValidatedTextField field) {
        double v = NumberParser.parseDouble(field.getText());
        return Double.isNaN(v) ? last : v;
    }
}
