/*
 * Accumulates the volume pumped by one pump by integrating its flow over time. Each value update
 * or change multiplies the flow seen at the previous update by the time elapsed since then and
 * adds it to the stored total. It then records the current flow and time for the next step. On
 * experiment start the total is restored from the last database value when recording, and the
 * first update afterwards only sets the reference time.
 */
package psi.bioreactor.plugin.def.server.common.pumps;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.common.pumps.PumpMediumUsageBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.accessories.ValueExceededChecker;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.live.DeviceSubSystem;

/**
 * Periodically recalculates the consumed amount of pumped liquids as a function
 * of the pump flow over time
 */
public class PumpMediumUsage extends ServerAccessoryBase<PumpMediumUsageBase, DeviceSubSystem> {

    private static final Logger logger = Logger.getLogger(PumpMediumUsage.class.getName());
    private Pump<?> pump;
    private int lastUpdateTenths;
    private double lastFlow;
    private int lastRot = -1;
    private ValueExceededChecker exceededChecker;

    public PumpMediumUsage(DeviceSubSystem sys, Pump<?> pump) {
        super(new PumpMediumUsageBase(pump.getBase()), sys);
        this.pump = pump;
    }

    @Override
    public boolean canDisclose() {
        // Disclosable only while the last seen flow is zero, so not while pumping.
        return lastFlow == 0;
    }

    @Override
    public void initializeState(LiveExperimentSubSystem expSys) {
        super.initializeState(expSys);
        setReportingPeriod(pump.getReportingPeriod());
        // Integer.MAX_VALUE makes the next handleValue skip accumulation and only set the
        // reference time.
        lastUpdateTenths = Integer.MAX_VALUE;
        lastFlow = 0;
        if (Double.isNaN(getValue()) && expSys.isRecording()) {
            // restore state
            double val = expSys.getLastDBValue(getKey());
            logger.info(getKey() + " restored usage at " + expSys.getDurationSec() + ": " + val);
            if (Double.isNaN(val)) {
                // A missing stored value restarts the total at 0.
                val = 0;
            }
            setValue(val);
        }
        setRecordingPeriod(0);
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        handleValue(timeTenths);
        return true;
    }

    @Override
    public void handleValueUpdate(int timeTenths) {
        handleValue(timeTenths);
    }

    private void handleValue(int timeTenths) {
        if (exceededChecker == null) {
            exceededChecker = new ValueExceededChecker();
        }
        // The limit state before the update is passed to checkAccessory so that a crossing can be
        // detected.
        boolean wasIn = exceededChecker.isAccessoryOk(this);
        double flow = pump.getValue();
        if (Double.isNaN(flow)) {
            flow = 0;
        }
        int rot = pump.getBase().getRotation();
        // Needs a nonzero previous flow and time moving forward; an equal or earlier time adds
        // nothing.
        if (lastFlow != 0 && lastUpdateTenths < timeTenths) {
            double v = getValue();
            double value = Double.isNaN(v) ? 0 : v;
            // add the volume pumped since the last update
            value += (lastFlow / 1000) * (timeTenths - lastUpdateTenths) / 600.0;
            setValue(value);
            exceededChecker.checkAccessory(-1, this, wasIn);
        }
        // The current flow applies to the interval up to the next update, not to the one just
        // closed.
        lastFlow = flow;
        lastRot = rot;
        lastUpdateTenths = timeTenths;
    }

    @Override
    public Boolean doAction(int upTimeSec) {
        boolean changed = lastFlow != 0;

        double curVal = getValue();

        if (changed || needReset()) {
            if (needReset()) {
                // initialize lastUpdateTenths 
                lastUpdateTenths = upTimeSec * 10;
            }
            handleAccessoryChange(true, curVal);
            needReset(false);
        } else {
            handleAccessoryChange(false, curVal);
        }
        // Null when the pump was flowing at the last update, false otherwise.
        return (changed ? null : false);
    }

    public void setPump(Pump<?> newPump) {
        if (pump == null) {
            throw new IllegalArgumentException("setPump: Pump cannot be null");
        }
        pump = newPump;
    }

}
