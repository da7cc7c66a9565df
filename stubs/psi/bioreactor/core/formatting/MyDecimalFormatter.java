// Stand-in for the host's psi.bioreactor.core.formatting.MyDecimalFormatter: a decimal format with
// a dot separator, that shows NaN as a dash and keeps its pattern.
package psi.bioreactor.core.formatting;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

public class MyDecimalFormatter {

    private final String fmtString;
    private final DecimalFormat format;

    public MyDecimalFormatter(String pattern) {
        fmtString = pattern;
        format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
    }

    public String format(double v) {
        return Double.isNaN(v) ? "-" : format.format(v);
    }

    /** Parses the whole text as a number; a comma counts as the decimal separator too. */
    public double parseDouble(String s) throws ParseException {
        String text = s.trim().replace(',', '.');
        ParsePosition pos = new ParsePosition(0);
        Number n = format.parse(text, pos);
        if (n == null || pos.getIndex() != text.length())
            throw new ParseException("not a number: " + s, pos.getErrorIndex());
        return n.doubleValue();
    }

    public String getFmtString() {
        return fmtString;
    }
}
