// Stand-in for the host client's psi.bioreactor.client.calibration.ClientAccessoryCalibration: the
// client side of one calibration type of an accessory. It holds the standards, the measured points,
// the wizard context and the function constants the server computed (lowest order first); it builds
// the wizard steps and talks to the server sub-system: "calib-start", "calib-action" [accKey, value],
// "calib-set" [accKey, type, [[x, y]...]] and "calib-end", each with the accessory key first; the server
// answers "calib-set" / "calib-get" [accKey, type, constants or null].
package psi.bioreactor.client.calibration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.gui.calibration.CalibrationWizardDialog;
import psi.bioreactor.client.gui.calibration.ICalibrationWizardStep;
import psi.bioreactor.client.gui.calibration.PointsStepPanel;
import psi.bioreactor.client.gui.calibration.StartStepPanel;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.scripting.PropertyMap;

@XmlAccessorType(XmlAccessType.NONE)
public class ClientAccessoryCalibration {

    protected ClientAccessoryBase<?, ?> acc;
    private String calibType, calibName;
    private Role role = Role.ADMIN;
    private final PropertyMap context = new PropertyMap();
    private double[] standards, consts;
    private final List<double[]> points = new ArrayList<>();
    private int dacMin, dacMax;
    private boolean dacInPercents;

    protected ClientAccessoryCalibration() {
    }

    public ClientAccessoryCalibration(ClientAccessoryBase<?, ?> acc, String calibType, Role role) {
        this(acc, calibType, role, acc.getName());
    }

    public ClientAccessoryCalibration(ClientAccessoryBase<?, ?> acc, String calibType, Role role, String calibName) {
        this.acc = acc;
        this.calibType = calibType;
        this.role = role;
        this.calibName = calibName;
    }

    public ClientAccessoryBase<?, ?> getAccessory() {
        return acc;
    }

    public String getType() {
        return calibType;
    }

    public String getName() {
        return calibName;
    }

    /** The role a person needs to calibrate (others see the calibration read-only). */
    public Role getRole() {
        return role;
    }

    public PropertyMap context() {
        return context;
    }

    public void setStandards(double[] standards) {
        this.standards = standards;
    }

    public double[] getStandards() {
        return standards;
    }

    public int getMinMeasures() {
        return acc.getBase().getMinCalibPoints(calibType);
    }

    public synchronized void addPoint(double x, double y) {
        points.add(new double[] {x, y});
    }

    public synchronized void clearPoints() {
        points.clear();
    }

    public synchronized List<double[]> getPoints() {
        return new ArrayList<>(points);
    }

    /** The function constants in use (lowest order first), null before the server sent any. */
    public double[] getConsts() {
        return consts;
    }

    public void setDacRange(int min, int max) {
        dacMin = min;
        dacMax = max;
    }

    /** Action values are typed as percents of the DAC range. */
    public void enterDacInPercents(boolean b) {
        dacInPercents = b;
    }

    protected int getMaxDac() {
        return dacMax;
    }

    /** The calibrated value of a raw (DAC) one: the constants' polynomial, else the line through the points. */
    protected double calibrateRawValue(double raw) {
        double[] c = consts != null ? consts : fitLine();
        if (c == null)
            return raw;
        double y = 0;
        for (int i = c.length - 1; i >= 0; i--)
            y = y * raw + c[i];
        return y;
    }

    /** A set value as the device takes it: typed in percents of the DAC range, else as it is. */
    private double dac(double x) {
        return dacInPercents ? dacMin + x * (dacMax - dacMin) / 100.0 : x;
    }

    /** Least squares line y = c0 + c1 x through the points (through the origin for one point). */
    private synchronized double[] fitLine() {
        int n = points.size();
        if (n == 0)
            return null;
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (double[] p : points) {
            p = new double[] {dac(p[0]), p[1]};
            sx += p[0];
            sy += p[1];
            sxx += p[0] * p[0];
            sxy += p[0] * p[1];
        }
        if (n == 1)
            return new double[] {0, div(sy, sx)};
        double slope = div(n * sxy - sx * sy, n * sxx - sx * sx);
        return new double[] {(sy - slope * sx) / n, slope};
    }

    private static double div(double a, double b) {
        return b == 0 ? Double.NaN : a / b;
    }

    /** Asks the server for the constants in use ("calib-get"). */
    public void requestConsts() {
        send("calib-get", acc.getKey(), calibType);
    }

    /** Tells the server the wizard starts. */
    public void start() {
        send("calib-start", acc.getKey(), calibType);
    }

    /** Asks the server device to act (set a light, run a pump); -1 starts the device's own run. */
    public void sendAction(double value) {
        send("calib-action", acc.getKey(), value >= 0 ? dac(value) : value);
    }

    /** The wizard finished: the points (set values as the device takes them) go to the server, which answers "calib-set". */
    public void finishAction() {
        List<double[]> pts = getPoints();
        pts.replaceAll(p -> new double[] {dac(p[0]), p[1]});
        send("calib-set", acc.getKey(), calibType, pts);
        send("calib-end", acc.getKey(), calibType);
    }

    /** The wizard was cancelled. */
    public void cancel() {
        send("calib-end", acc.getKey(), calibType);
    }

    /** The server's answer to "calib-set"; the plug-in reacts to it. */
    public void calibrationFinished(boolean success) {
    }

    public ICalibrationWizardStep[] createWizardSteps(CalibrationWizardDialog dlg, boolean readOnly, int flags) {
        return new ICalibrationWizardStep[] {new StartStepPanel(this, readOnly, dlg), new PointsStepPanel(this, readOnly, dlg)};
    }

    /** Takes the server's constants (a sequence; null keeps those in use). */
    public void setConsts(ParBase par) {
        if (par == null || par.isNull())
            return;
        ParBase[] items = par.getArray();
        double[] c = new double[items.length];
        for (int i = 0; i < items.length; i++)
            c[i] = items[i].getDouble();
        consts = c;
    }

    private void send(String op, Object... params) {
        acc.getSubSystem().sendPacketC(op, params);
    }
}
