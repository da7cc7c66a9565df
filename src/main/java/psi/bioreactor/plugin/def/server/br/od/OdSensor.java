/*
 * Turns an OD sensor's device reply into an optical density reading: the background reading is
 * subtracted from the flash reading, and the difference is scaled by a calibration constant on a
 * negative log10 scale.
 */
package psi.bioreactor.plugin.def.server.br.od;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.server.common.od.OdSensorCommon;

/**
 * Server-side class for OD sensor accessory.
 */
public class OdSensor extends OdSensorCommon<OdSensorsSubSystem> {
    private final static int DEFAULT_CALIB_OD_LEVEL = 100000;

    private int odCalConst = DEFAULT_CALIB_OD_LEVEL; /** how must be divided.. */

    public OdSensor(OdSensorsSubSystem sys, int odWave, int channel, short cmdId) {
        super(sys, odWave, channel, cmdId);
        readSuspendPattern();
    }

    /**
     * A zero constant is ignored, so the divisor in handleValueChanged never becomes zero.
     */
    public void setCalibrationConst(int c) {
        if (c != 0) {
            this.odCalConst = c;
        }
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        this.flash = answer.getIntParam(0);
        this.bg = answer.getIntParam(1);
        double od = this.flash - this.bg;
        if (od > 0d) {
            // Example with the default constant: flash 60000 and bg 10000 give 50000, and
            // -log10(50000 / 100000) is about 0.301.
            od = -Math.log10(od / odCalConst);
            setValue(od);
            return true;
        } else {
            setError("Flash - Bg <= 0");
            setValue(Double.NaN);
            return false;
        }
    }
}
