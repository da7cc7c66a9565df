// Stand-in for the host's psi.bioreactor.server.calibration.ServerAccessoryCalibration: one calibration of an
// accessory: its type, measured points, context, and the constants of the accessory's calibration function fitted
// to the points by least squares (lowest order first; EXP: c0*exp(c1*x)).
package psi.bioreactor.server.calibration;

import java.util.ArrayList;
import java.util.List;

import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.calibration.CalibPoint;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class ServerAccessoryCalibration {

    private final ServerAccessoryBase<?, ?> acc;
    private final String type;
    private final List<CalibPoint> points = new ArrayList<>();
    private final PropertyMap context = new PropertyMap();

    public ServerAccessoryCalibration(ServerAccessoryBase<?, ?> acc, String calibType) {
        this.acc = acc;
        this.type = calibType;
    }

    /** The values in a new array after offset empty slots (the caller fills them). */
    public static Object[] copyToObjArray(int offset, double[] values) {
        Object[] a = new Object[offset + values.length];
        for (int i = 0; i < values.length; i++)
            a[offset + i] = values[i];
        return a;
    }

    public void addPoint(double x, double y) {
        points.add(new CalibPoint(x, y));
    }

    public List<CalibPoint> getPoints() {
        return points;
    }

    public String getType() {
        return type;
    }

    public PropertyMap context() {
        return context;
    }

    public double[] funcConsts() {
        ECalibFunction f = acc.getBase().getCalibFunction(type);
        if (f == ECalibFunction.NONE || points.isEmpty())
            return new double[0];
        boolean exp = f == ECalibFunction.EXP;
        int n = Math.min(f == ECalibFunction.POLY2 ? 3 : 2, points.size());
        // normal equations of the least squares polynomial fit of degree n - 1
        double[][] m = new double[n][n + 1];
        for (CalibPoint p : points) {
            double y = exp ? Math.log(p.y) : p.y;
            for (int r = 0; r < n; r++) {
                for (int c = 0; c < n; c++)
                    m[r][c] += Math.pow(p.x, r + c);
                m[r][n] += y * Math.pow(p.x, r);
            }
        }
        for (int c = 0; c < n; c++)
            for (int r = 0; r < n; r++)
                if (r != c && m[c][c] != 0) {
                    double k = m[r][c] / m[c][c];
                    for (int j = c; j <= n; j++)
                        m[r][j] -= k * m[c][j];
                }
        double[] consts = new double[Math.max(n, 2)];
        for (int r = 0; r < n; r++)
            consts[r] = m[r][r] == 0 ? 0 : m[r][n] / m[r][r];
        if (n == 1) {
            consts[1] = points.get(0).x == 0 ? 0 : consts[0] / points.get(0).x;
            consts[0] = 0;
        }
        if (exp)
            consts[0] = Math.exp(consts[0]);
        return consts;
    }

    public double[] funcConstsReversed() {
        double[] c = funcConsts(), r = new double[c.length];
        for (int i = 0; i < c.length; i++)
            r[i] = c[c.length - 1 - i];
        return r;
    }
}
