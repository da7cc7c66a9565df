/*
 * Measures one channel through its subsystem and turns the four-integer device reply into a ratio
 * value. doAction frees the channel's reservation, sets up saturation for the given up time and
 * sends the measure command. handleValueChanged then stores the raw readings and sets either the
 * ratio or a "Noise" error. computeCanMeasure combines the base class timing check with the
 * subsystem's per-channel check.
 */
package psi.bioreactor.plugin.def.server.common.flm;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.common.flm.QyBase;
import psi.bioreactor.server.accessories.IExtendedAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class Qy extends ServerAccessoryBase<QyBase,FlmSubSystemCommon>
        implements IExtendedAccessory {

    private static final Logger logger = Logger.getLogger(Qy.class.getName());
    private static final String PERIOD_ERROR = "Measure pending due to protocol timing";
    private int channel;
    private short measureCmd;
    protected int ftFlash;
    protected int ftBg;
    protected int fmFlash;
    protected int fmBg;

    public Qy(String lightName, int ch, short measureCmd, int minPeriodSec,
              FlmSubSystemCommon sys) {
        super(new QyBase(lightName, minPeriodSec, sys.getKey()), sys);
        init(ch, measureCmd);
    }

    /**
     * Skips init, so the channel and measure command stay at zero, and no subsystem is passed to
     * the base class.
     */
    public Qy(String lightName, String sysKey, int channel) {
        super(new QyBase(lightName, 1, sysKey), null);
    }

    private void init(int ch, short measureCmdP) {
        channel = ch;
        measureCmd = measureCmdP;
        readSuspendPattern();
    }

    public Boolean doAction(int upTimeSec) {
        // Release, saturation setup and the command all use the same channel, and the method
        // always returns null.
        getSubSystem().releaseReservedChannel(channel);
        getSubSystem().setupSaturation(channel, upTimeSec);
        sendActionCommand(measureCmd, channel);
        return null;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        ftFlash = answer.getIntParam(0);
        ftBg = answer.getIntParam(1);
        // Background is subtracted from each flash and clamped at zero; for example, 500 minus 100
        // gives 400.
        double ft = Math.max(ftFlash - ftBg, 0);

        fmFlash = answer.getIntParam(2);
        fmBg = answer.getIntParam(3);
        double fm = Math.max(fmFlash - fmBg, 0);

        boolean err = false;
        // Both corrected signals must exceed 100; for example, fm 800 and ft 400 give
        // (800-400)/800 = 0.5, while fm 90 gives "Noise" and a value of 0.
        if (fm > 100 && ft > 100) {
            setError(null);
            setValue((fm - ft) / fm);
        } else {
            err = setError("Noise");
            setValue(0);
        }
        return !err;
    }

    @Override
    public boolean computeCanMeasure(boolean now, int expTimeSec, int updateTimeSec, int effectivePeriodSec) {
        boolean superCan = super.computeCanMeasure(now, expTimeSec, updateTimeSec, effectivePeriodSec);
        if (!superCan) {
            return false;
        }

        boolean canMeasure = getSubSystem().computeCanMeasure(now, expTimeSec, channel);
        // Only when a measurement is requested now, the base check passes and the subsystem
        // refuses does it set the timing error; a change is announced with the old value only if
        // setError returns true.
        if (now && superCan && !canMeasure) {
            double oldVal = getValue();
            if (setError(PERIOD_ERROR)) {
                handleAccessoryChange(false, oldVal);
            }
        }
        return canMeasure;
    }
}
