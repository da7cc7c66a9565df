// Stand-in for the host's psi.bioreactor.core.formatting.MyIntFormatter: reads and writes whole numbers.
package psi.bioreactor.core.formatting;

import java.text.ParseException;

public class MyIntFormatter {

    public MyIntFormatter() {
    }

    public int parseInt(String s) throws ParseException {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw new ParseException("not a whole number: " + s, 0);
        }
    }

    public String format(int v) {
        return Integer.toString(v);
    }
}
