/*
 * Estimates the medium volume pumped through a Switch by integrating the pump's flow over the time
 * the pump was open. At experiment start the total is restored from the last recorded database
 * value. It grows in handleValue on each change or update notification, which also runs the
 * exceeded check after each increase. doAction reports the total every cycle, marking it changed
 * only while the pump was last seen open with positive flow.
 */
package psi.bioreactor.plugin.def.server.br.switches;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.br.switches.SwitchPumpMediumUsageBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.accessories.ValueExceededChecker;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;

public class SwitchPumpMediumUsage extends ServerAccessoryBase<SwitchPumpMediumUsageBase, SwitchesSubSystem> {

    private static final Logger logger = Logger.getLogger(SwitchPumpMediumUsage.class.getName());

    private Switch pump;

    private int lastUpdateTenths;

    private boolean lastIsOn;

    private ValueExceededChecker exceededChecker;

    public SwitchPumpMediumUsage(SwitchesSubSystem sys, Switch pump) {
        super(new SwitchPumpMediumUsageBase(pump.getBase()), sys);
        this.pump = pump;
    }

    /**
     * Disclosure is allowed only while the pump was last seen closed.
     */
    public boolean canDisclose() {
        return !lastIsOn;
    }

    @Override
    public void initializeState(LiveExperimentSubSystem expSys) {
        super.initializeState(expSys);
        // use the pump's reporting period
        setReportingPeriod(pump.getReportingPeriod());
        // MAX_VALUE keeps the first handleValue call from adding volume, because lastUpdateTenths
        // < timeTenths is then false.
        lastUpdateTenths = Integer.MAX_VALUE;
        lastIsOn = false;
        double val = 0;
        if (expSys.isRecording()) {
            val = expSys.getLastDBValue(getKey());
            logger.info(getKey() + " restored usage at " + expSys.getDurationSec() + ": " + val);
            // A NaN from the database counts as zero used.
            if (Double.isNaN(val)) {
                val = 0;
            }
        }
        setValue(val);
        setRecordingPeriod(0); // record it to db any time it variates
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        handleValue(timeTenths);
        return true;
    }

    public void handleValueUpdate(int timeTenths) {
        handleValue(timeTenths);
    }

    private void handleValue(int timeTenths) {
        if (exceededChecker == null) {
            exceededChecker = new ValueExceededChecker();
        }
        // The previous status is captured before the value changes so that the checker can compare
        // against it.
        boolean wasIn = exceededChecker.isAccessoryOk(this);
        boolean on = pump.isOpen();
        // calculate pump volume
        if (lastIsOn && lastUpdateTenths < timeTenths) {
            // set current value
            double v = getBase().getValue();
            double value = Double.isNaN(v) ? 0 : v;
            // assume perfectly linear behaviour
            value += pump.getFlow() * (timeTenths - lastUpdateTenths) / 600.0;
            setValue(value);
            exceededChecker.checkAccessory(-1, this, wasIn);
        }
        // Becomes the starting point for the next interval.
        lastIsOn = on;
        lastUpdateTenths = timeTenths;
    }

    public Boolean doAction(int upTimeSec) {
        boolean changed = lastIsOn && pump.getFlow() > 0;
        double curVal = getValue();
        if (changed || needReset()) {
            if (needReset()) {
                // On reset, the integration baseline moves to the current uptime in tenths.
                lastUpdateTenths = upTimeSec * 10;
            }
            handleAccessoryChange(true, curVal);
            needReset(false);
        } else {
            // report the unchanged value
            handleAccessoryChange(false, curVal);
        }
        // Returns null when the value grew and false otherwise.
        return changed ? null : false;
    }

}
