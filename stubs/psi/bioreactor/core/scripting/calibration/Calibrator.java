// Stand-in for the host's psi.bioreactor.core.scripting.calibration.Calibrator: turns a raw value into a calibrated
// one with a function and its constants (lowest order first: c0 + c1*x + c2*x^2, or c0*exp(c1*x) for EXP). The
// instrument keeps the constants of the curve functions (LIN, LIN_O2, POLY2, EXP) highest order first and those of
// the compensations (NONE, TEMP_O2) as they are: constants given as the instrument's (hwConsts) are read so.
package psi.bioreactor.core.scripting.calibration;

public class Calibrator {

    private final ECalibFunction func;
    private final double[] consts;

    public Calibrator(ECalibFunction func, double[] funcConsts, boolean hwConsts) {
        this.func = func;
        double[] c = funcConsts == null ? new double[0] : funcConsts.clone();
        this.consts = hwConsts && func != ECalibFunction.NONE && func != ECalibFunction.TEMP_O2 ? reversed(c) : c;
    }

    public double[] funcConsts() {
        return consts.clone();
    }

    public double[] funcConstsReversed() {
        return reversed(consts);
    }

    private static double[] reversed(double[] c) {
        double[] r = new double[c.length];
        for (int i = 0; i < r.length; i++)
            r[i] = c[c.length - 1 - i];
        return r;
    }

    public double calibrate(double raw) {
        if (func == ECalibFunction.NONE || consts.length == 0)
            return raw;
        if (func == ECalibFunction.EXP)
            return consts[0] * Math.exp((consts.length > 1 ? consts[1] : 0) * raw);
        double v = 0;
        for (int i = consts.length - 1; i >= 0; i--)
            v = v * raw + consts[i];
        return v;
    }
}
