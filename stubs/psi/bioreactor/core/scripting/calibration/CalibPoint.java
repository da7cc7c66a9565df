// Stand-in for the host's psi.bioreactor.core.scripting.calibration.CalibPoint: one measured calibration point.
package psi.bioreactor.core.scripting.calibration;

public class CalibPoint {

    public double x, y;

    public CalibPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
