/*
 * Reads dissolved CO₂ through one device command and keeps a single "std" calibration. Each
 * doAction sends the measurement with the configured repeat count, and handleValueChanged stores
 * the first double of the answer as the value. Calibration constants are pushed to the device in
 * reversed order, both when a calibration is applied and when a backup is restored to the device.
 * The repeat count starts from the accessory property, defaulting to 4, and can be changed through
 * user config.
 */
package psi.bioreactor.plugin.def.server.br.probes;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.scripting.calibration.Calibrator;
import psi.bioreactor.plugin.def.core.common.probes.Co2MediumSensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;

public class Co2MediumSensor extends ServerAccessoryBase<Co2MediumSensorBase, ProbesSubSystem> {
    private static final int REPEATS = 4;

    /**
     * Number of repeats sent with every measurement command, limited to 1..50 in user config.
     */
    private int repeats;

    public Co2MediumSensor(ProbesSubSystem sys) {
        super(new Co2MediumSensorBase(sys.getKey(), "CO₂ dissolved", "µmol/l"), sys);
        this.repeats = this.readAccessoryIntProperty("repeats", REPEATS);
    }

    public Boolean doAction(int upTimeSec) {
        // Passes the raw-measure flag, so one command serves both calibrated and raw readings.
        sendActionCommand((short) 1250, this.repeats, this.isRawMeasure());
        return null;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        setValue(answer.getDoubleParam(0));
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
        // Only "std" is supported; it sends reversed constants with command 1252 and returns, and
        // any other type throws.
        switch (calib.getType()) {
            case "std":
                cmdId = 1252;
                c = calib.funcConstsReversed();
                Object[] args = ServerAccessoryCalibration.copyToObjArray(0, c);
                sendSetCalibConstsCommand(connId, cmdId, args);
                return;
            default:
                throw new IllegalArgumentException("Unsupported calibration type for " + getKey() + ": " + calib.getType());
        }
    }

    public void sendCalibAction(Object connId, ParBase o) {
        // The client gets a reading with the raw flag forced on, so calibration works from
        // uncalibrated values.
        this.getSubSystem().sendClientCommand(connId, (short) 1250, this.repeats, true);
    }

    @Override
    public ServerAccessoryCalibration createCalibration(String calibType) {
        switch (calibType) {
            case "std":
                return new ServerAccessoryCalibration(this, calibType);
            default:
                throw new IllegalArgumentException("Unsupported calibration type for " + getKey() + ": " + calibType);
        }
    }

    public void restoreHwBackup(String target) {
        // Restores only to the "Device" target; any other target returns without logging or
        // sending.
        if (!"Device".equals(target)) {
            return;
        }
        this.restoreHwBackupLog();
        Calibrator calib = this.getCurrentCalib("std");
        if (calib != null) {
            double[] c = calib.funcConstsReversed();
            Object[] args = ServerAccessoryCalibration.copyToObjArray(0, c);
            this.sendSetCalibConstsCommand(null, 1252, args);
        }
    }

    @Override
    public AccessoryConfig buildUConfig() {
        return super.buildUConfig()
                .addUConfig("repeats", this.repeats, 1, 50);
    }

    @Override
    public void applyUConfig(AccessoryConfig accConfig) {
        super.applyUConfig(accConfig);

        // A missing key keeps the current value, so a partial config changes only what it
        // contains.
        Integer ivalue = (Integer) accConfig.getValue("repeats");
        if (ivalue != null) {
            this.repeats = ivalue;
        }
    }
}
