// Stand-in for the host's psi.bioreactor.core.gui.validators.NumberValidator: accepts the text of a
// number within a range (a NaN bound is open) and gives its value, a Double or a Long.
package psi.bioreactor.core.gui.validators;

import java.text.ParseException;

import psi.bioreactor.core.formatting.MyDecimalFormatter;

public class NumberValidator<T extends Number> {

    private final double min, max;
    private final boolean whole;
    private final MyDecimalFormatter fmt;

    private NumberValidator(double min, double max, boolean whole, String fmt) {
        this.min = min;
        this.max = max;
        this.whole = whole;
        this.fmt = new MyDecimalFormatter(fmt);
    }

    public static NumberValidator<Double> createDouble(double min, double max) {
        return createDouble(min, max, "0.###");
    }

    public static NumberValidator<Double> createDouble(double min, double max, String fmt) {
        return new NumberValidator<>(min, max, false, fmt);
    }

    public static NumberValidator<Long> createLong(long min, long max) {
        return new NumberValidator<>(min, max, true, "0");
    }

    /** The value of the text, or null where it is no number (no whole one) or out of range. */
    @SuppressWarnings("unchecked")
    public T validate(String text) {
        double v;
        try {
            v = fmt.parseDouble(text);
        } catch (ParseException | RuntimeException e) {
            return null;
        }
        if ((whole && v != Math.rint(v)) || v < min || v > max)
            return null;
        return (T) (whole ? (Number) Long.valueOf((long) v) : (Number) Double.valueOf(v));
    }

    public String format(double v) {
        return fmt.format(v);
    }
}
