// Stand-in for the host's psi.bioreactor.core.gui.TimeTextField: a field for a duration typed as
// h:mm:ss, m:ss or seconds, within a range.
package psi.bioreactor.core.gui;

public class TimeTextField extends ValidatedTextField {

    private int minSeconds = 0, maxSeconds = Integer.MAX_VALUE;

    public TimeTextField() {
    }

    public void setSeconds(int s) {
        setText(String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
    }

    /** The typed duration in seconds, -1 where the text is no duration. */
    public int getSeconds() {
        int s = 0;
        try {
            for (String part : getText().trim().split(":", -1))
                s = s * 60 + Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
        return s;
    }

    public void setMinSeconds(int s) {
        minSeconds = s;
        check();
    }

    public void setMaxSeconds(int s) {
        maxSeconds = s;
        check();
    }

    @Override
    public boolean isCorrect() {
        int s = getSeconds();
        return s >= 0 && s >= minSeconds && s <= maxSeconds;
    }

    @Override
    public Object getValue() {
        return isCorrect() ? getSeconds() : null;
    }
}
