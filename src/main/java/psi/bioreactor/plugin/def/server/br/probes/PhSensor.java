/*
 * Measures pH and, when needed, the raw probe reading, and checks calibrated values against the
 * accessory's limits. doAction chooses between command 1150 (calibrated) and 1151 (raw), and may
 * send both. handleValueChanged tells them apart by the id of the request that produced the
 * answer. Only the "std" calibration can be created; its constants are sent reversed. A "temp"
 * calibration that already exists is still sent in stored order, when calibrations are applied or
 * restored to the device.
 */
package psi.bioreactor.plugin.def.server.br.probes;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.scripting.calibration.Calibrator;
import psi.bioreactor.plugin.def.core.common.probes.PhSensorBase;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.accessories.ValueExceededChecker;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;

public class PhSensor extends ServerAccessoryBase<PhSensorBase, ProbesSubSystem> {
    private static final int REPEATS = 4;
    private static final int WAIT = 100;

    private int repeats;
    private int wait;

    /**
     * Created lazily on the first calibrated answer and kept for the accessory's lifetime, so it
     * can compare each value with the previous one.
     */
    private ValueExceededChecker exceededChecker;

    public PhSensor(ProbesSubSystem sys) {
        super(new PhSensorBase(sys.getKey()), sys);
        this.repeats = this.readAccessoryIntProperty("repeats", REPEATS);
        this.wait = this.readAccessoryIntProperty("wait", WAIT);
    }

    public Boolean doAction(int upTimeSec) {
        // In normal mode only 1150 is sent; in raw mode only 1151; in normal mode with raw
        // recording on, both are sent.
        if (!this.isRawMeasure()) {
            sendActionCommand((short) 1150, this.repeats, this.wait);
        }
        if (this.isRawMeasure() || Server.getInstance().isRecordingRaws()) {
            sendActionCommand((short) 1151, this.repeats, this.wait);
        }
        return null;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        boolean wasIn = true;
        // The answer's peer is the request, so its id shows which of the two measurements this
        // value belongs to.
        short id = ((Number) answer.getPeer().getId()).shortValue();
        boolean isPhRaw = 1151 == id;
        if (!isPhRaw) {
            if (this.exceededChecker == null) {
                this.exceededChecker = new ValueExceededChecker();
            }
            // The in-range state is captured before the new value is stored, so checkAccessory can
            // detect the value leaving or returning to range.
            wasIn = this.exceededChecker.isAccessoryOk(this);
        }
        double val = answer.getDoubleParam(0);
        setValue(val);
        if (!isPhRaw) {
            this.exceededChecker.checkAccessory(-1, this, wasIn);
        }
        return true;
    }

    public boolean isHwCalibrated(String type) {
        Calibrator c = this.getCurrentCalib(type);
        double[] result = c == null ? null : c.funcConsts();
        // Counts as calibrated only when a current calibration exists and its first constant is
        // nonzero.
        return result != null && result[0] != 0d;
    }

    protected Calibrator createCalibrator(String calibType, double[] hwFuncConsts) {
        return new Calibrator(getCalibFunction(calibType), hwFuncConsts, true);
    }

    protected void sendSetCalibConstsCommand(Object connId, ServerAccessoryCalibration calib) {
        short cmdId = -1;
        double[] c = null;
        // "std" sends reversed constants with command 1153, "temp" sends stored-order constants
        // with 1155, and any other type throws.
        switch (calib.getType()) {
            case "std":
                cmdId = 1153;
                c = calib.funcConstsReversed();
                break;
            case "temp":
                cmdId = 1155;
                c = calib.funcConsts();
                break;
            default:
                throw new IllegalArgumentException("Invalid calib type " + calib.getType());
        }
        Object[] args = ServerAccessoryCalibration.copyToObjArray(0, c);
        sendSetCalibConstsCommand(connId, cmdId, args);
    }

    public void sendCalibAction(Object connId, ParBase o) {
        // Calibration readings use the raw command, so the client gets uncalibrated values.
        this.getSubSystem().sendClientCommand(connId, (short) 1151, this.repeats, this.wait);
    }

    @Override
    public ServerAccessoryCalibration createCalibration(String calibType) {
        // Only "std" returns a calibration; "temp" falls through to the default branch and throws
        // like any unknown type.
        switch (calibType) {
            case "std":
                return new ServerAccessoryCalibration(this, calibType);
            case "temp":
            default:
                throw new IllegalArgumentException("Unsupported calibration type: " + calibType);
        }
    }

    public void restoreHwBackup(String target) {
        if (!"Device".equals(target)) {
            return;
        }
        // The "std" constants are restored before the "temp" ones, each only if a current
        // calibration of that type exists.
        this.restoreHwBackupLog();
        Calibrator stdCalib = this.getCurrentCalib("std");
        if (stdCalib != null) {
            double[] std = stdCalib.funcConstsReversed();
            Object[] args = ServerAccessoryCalibration.copyToObjArray(0, std);
            this.sendSetCalibConstsCommand(null, 1153, args);
        }
        Calibrator tempCalib = this.getCurrentCalib("temp");
        if (tempCalib != null) {
            double[] temp = tempCalib.funcConsts();
            // A temperature calibration whose first two constants are 1.0 and 0.0 is not sent.
            if (temp[0] != 1.0 || temp[1] != 0.0) {
                Object[] args = ServerAccessoryCalibration.copyToObjArray(0, temp);
                this.sendSetCalibConstsCommand(null, 1155, args);
            }
        }
    }

    @Override
    public AccessoryConfig buildUConfig() {
        // Repeats are limited to 1..50 and wait to 1..1000, with defaults 4 and 100 from the
        // constructor.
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
        // Each key is applied on its own; a missing key keeps the current value.
        ivalue = (Integer) accConfig.getValue("wait");
        if (ivalue != null) {
            this.wait = ivalue;
        }
    }
}
