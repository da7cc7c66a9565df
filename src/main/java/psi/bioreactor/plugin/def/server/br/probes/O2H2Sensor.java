/*
 * Drives an O2/H2 probe that can run in several modes. Only the sensor whose base mode matches the
 * mode set last actually measures. It supports a "std" calibration, sent reversed and given the
 * probe's r0 in its context, and a "temp" calibration, sent in stored order. Repeats and wait are
 * read from accessory properties (defaults 4 and 100) and can be changed through user config.
 * Restoring a backup to the device re-sends whichever calibrations are present.
 */
package psi.bioreactor.plugin.def.server.br.probes;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.scripting.calibration.Calibrator;
import psi.bioreactor.plugin.def.core.common.probes.O2H2SensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;

public class O2H2Sensor extends ServerAccessoryBase<O2H2SensorBase, ProbesSubSystem> {
    private static final int REPEATS = 4;
    private static final int WAIT = 100;

    private int repeats;
    private int wait;

    /**
     * Set from outside through setCurrentMode; it starts at 0, so until it is set only a sensor of
     * mode 0 can measure.
     */
    private int currentMode;

    /**
     * Kept in the "std" calibration context; it is 0 until setR0 is called.
     */
    private double r0 = 0d;

    public O2H2Sensor(ProbesSubSystem sys, int mode) {
        super(new O2H2SensorBase(mode, sys.getKey()), sys);
        this.repeats = this.readAccessoryIntProperty("repeats", REPEATS);
        this.wait = this.readAccessoryIntProperty("wait", WAIT);
    }

    public Boolean doAction(int upTimeSec) {
        // With several instances sharing one probe, this check lets only the one matching the
        // active mode send command 1140.
        if (this.currentMode == getBase().getMode()) {
            sendActionCommand((short) 1140, this.repeats, this.wait, this.isRawMeasure());
        }
        return null;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        setValue(answer.getDoubleParam(0));
        return true;
    }

    public void setCurrentMode(int current) {
        this.currentMode = current;
    }

    public boolean isHwCalibrated(String type) {
        Calibrator c = this.getCurrentCalib(type);
        double[] result = c == null ? null : c.funcConsts();
        switch (type) {
            case "std":
                // "std" also needs its second and third constants to differ: {0.5, 1, 1} is not
                // calibrated, {0.5, 1, 2} is; "temp" needs only a current calibration, and other
                // types are never calibrated.
                return result != null && result[0] != 0d && result[1] != result[2];
            case "temp": // temperature (o2h2)
                return result != null;
            default:
                return false;
        }
    }

    protected Calibrator createCalibrator(String calibType, double[] hwFuncConsts) {
        return new Calibrator(getCalibFunction(calibType), hwFuncConsts, true);
    }

    protected void sendSetCalibConstsCommand(Object connId, ServerAccessoryCalibration calib) {
        short cmdId = -1;
        double[] c = null;
        switch (calib.getType()) {
            // The two types use different command ids and constant order: "std" is reversed,
            // "temp" keeps the stored order.
            case "std":
                cmdId = 1144;
                c = calib.funcConstsReversed();
                break;
            case "temp": // temperature (o2h2)
                cmdId = 1142;
                c = calib.funcConsts();
                break;
            default:
                throw new IllegalArgumentException("Invalid calib type " + calib.getType());
        }
        Object[] args = ServerAccessoryCalibration.copyToObjArray(0, c);
        sendSetCalibConstsCommand(connId, cmdId, args);
    }

    public void sendCalibAction(Object connId, ParBase o) {
        // Uses the measurement command with the raw flag forced on, for taking calibration
        // readings.
        this.getSubSystem().sendClientCommand(connId, (short) 1140, this.repeats, this.wait, true);
    }

    @Override
    public void applyCalibration(Object connId, ServerAccessoryCalibration calib) {
        // Refreshes r0 before delegating, so a value set through setR0 after the calibration was
        // created is the one in the context when it is applied.
        calib.context().put("r0", this.getR0());
        super.applyCalibration(connId, calib);
    }

    @Override
    public ServerAccessoryCalibration createCalibration(String calibType) {
        switch (calibType) {
            case "std":
                ServerAccessoryCalibration calib = new ServerAccessoryCalibration(this, calibType);
                // Only "std" gets r0 at creation; "temp" starts with an empty context, and other
                // types throw.
                calib.context().put("r0", this.getR0());
                return calib;
            case "temp":
                return new ServerAccessoryCalibration(this, calibType);
            default:
                throw new IllegalArgumentException("Unsupported calibration type: " + calibType);
        }
    }

    public void restoreHwBackup(String target) {
        if (!"Device".equals(target)) {
            return;
        }
        // The "std" constants are restored first, then the "temp" constants; each is sent only if
        // a current calibration of that type exists.
        this.restoreHwBackupLog();
        Calibrator stdCalib = this.getCurrentCalib("std");
        if (stdCalib != null) {
            double[] std = stdCalib.funcConstsReversed();
            Object[] args = ServerAccessoryCalibration.copyToObjArray(0, std);
            this.sendSetCalibConstsCommand(null, 1144, args);
        }
        Calibrator tempCalib = this.getCurrentCalib("temp");
        if (tempCalib != null) {
            double[] temp = tempCalib.funcConsts();
            // A temperature calibration whose first two constants are 1.0 and 0.0 is not sent to
            // the device.
            if (temp[0] != 1.0 || temp[1] != 0.0) {
                Object[] args = ServerAccessoryCalibration.copyToObjArray(0, temp);
                this.sendSetCalibConstsCommand(null, 1142, args);
            }
        }
    }

    public void setR0(double r0) {
        this.r0 = r0;
    }

    public double getR0() {
        return this.r0;
    }

    @Override
    public AccessoryConfig buildUConfig() {
        // Repeats are limited to 1..50 and wait to 1..1000.
        return super.buildUConfig()
                .addUConfig("repeats", this.repeats, 1, 50)
                .addUConfig("wait", this.wait, 1, 1000);
    }

    @Override
    public void applyUConfig(AccessoryConfig accConfig) {
        super.applyUConfig(accConfig);

        Integer ivalue = (Integer) accConfig.getValue("repeats");
        if (ivalue != null) {
            this.repeats = ivalue;
        }
        // Keys absent from the config leave the current values unchanged.
        ivalue = (Integer) accConfig.getValue("wait");
        if (ivalue != null) {
            this.wait = ivalue;
        }
    }
}
