// Stand-in for the host's psi.bioreactor.core.utils.NumberParser: reads a decimal number typed by a
// person (dot or comma), NaN where the text is no number.
package psi.bioreactor.core.utils;

public final class NumberParser {

    private NumberParser() {
    }

    public static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException | NullPointerException e) {
            return Double.NaN;
        }
    }
}
