/*
 * Limits when fluorescence QY measurements may run on "Photobioreactor-041" devices. Only one
 * channel holds the QY reservation at a time, and a configurable minimum period (600 s by default)
 * must pass after the latest recorded QY on any measuring light. initializeState loads the period
 * and clears the reservation. computeCanMeasure takes the reservation, and releaseReservedChannel
 * frees it. It also supplies this device family's command ids.
 */
package psi.bioreactor.plugin.def.server.br.flm;

import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.server.common.flm.FlmCmdIds;
import psi.bioreactor.plugin.def.server.common.flm.FlmSubSystemCommon;
import psi.bioreactor.plugin.def.server.common.flm.MeasuringLight;
import psi.bioreactor.server.live.Device;

public class FlmSubSystem extends FlmSubSystemCommon {
    private static final Logger logger = Logger.getLogger(FlmSubSystem.class.getName());
    private static final int DEFAULT_MIN_QY_MEASURING_PERIOD_SEC = 10*60;
    /**
     * Holds the reserving channel, or -1 when no channel holds the reservation.
     */
    private int pendingQyChannel;
    private int minQyMeasuringPeriodSec = DEFAULT_MIN_QY_MEASURING_PERIOD_SEC;
    
    public FlmSubSystem(Device<?, ?> device) {
        super(device, createIds());
    }
    
    @Override
    public void initializeState() {
        ConfigSession cfg = ConfigSession.getInstance();
        minQyMeasuringPeriodSec = cfg.getDeviceSubSysIntProperty(
                this, "minQyMeasuringPeriodSec", DEFAULT_MIN_QY_MEASURING_PERIOD_SEC);
        pendingQyChannel = -1;
    }
    
    @Override 
    public void releaseReservedChannel(int channel) {
        // Only the reserving channel clears the reservation. Releasing any other channel changes
        // nothing.
        if (pendingQyChannel == channel)
            pendingQyChannel = -1;
    }
    
    // Only one channel at a time may do a QY measurement, and a minimum
    // period must pass between QY measurements
    @Override
    protected boolean computeCanMeasure(boolean now, int upTimeSec, int channel) {
        // Every other device type can always measure, and takes no reservation.
        if (!"Photobioreactor-041".equals(getDevice().getType()))
            return true; // No restrictions for other device types
        
        // Check for minimum time between QY measurements
        int lastQYMeasureSec = Integer.MIN_VALUE;
        for (MeasuringLight fl : mesLights) {
            int qyLast = fl.getQy().getLastRecordingTime();
            // Negative recording times are skipped. If every light has one, lastQYMeasureSec stays
            // negative and time counts as free.
            if (qyLast >= 0  && lastQYMeasureSec < qyLast)
                lastQYMeasureSec = qyLast;
        }
        // Example: with the last QY at 1000 s, an uptime of 1500 s and a period of 600 s, 500 <
        // 600, so the measurement is refused.
        boolean timeFree = lastQYMeasureSec < 0 
                || (upTimeSec - lastQYMeasureSec) >= minQyMeasuringPeriodSec;
        
        // Check if another channel (light) is qy-measuring (time reserved)
        boolean channelFree = pendingQyChannel == -1 || pendingQyChannel == channel;
        // The reservation is taken even when time is not free, so this channel keeps it until it
        // is released.
        if (pendingQyChannel == -1)
            pendingQyChannel = channel;
        
        boolean can = timeFree && channelFree;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Can measure: " + can + " ch=" + channel);
        }
        return can; 
    }
    
    @Override
    protected int getMinQyMeasuringPeriodSec() {
        return minQyMeasuringPeriodSec;
    }

    @Override
    protected String getSaturationLightUnit() {
        return "\u00b5E";
    }
    
    private static FlmCmdIds createIds() {
        FlmCmdIds ids = new FlmCmdIds();
        ids.GET_FLM_MEASURING = (short) 1041;
        ids.SET_FLM_MEASURING = (short) 1042;
        ids.GET_FLM_SATURATION = (short) 1020;
        ids.SET_FLM_SATURATION = (short) 1021;
        ids.MEASURE_FT = (short) 1110;
        ids.MEASURE_QY = (short) 1130;
        ids.FLM_MEASURING_CHANGE = (short) 11205;
        ids.FLM_SATURATION_CHANGE = (short) 11204;
        // The remaining fields set the ids of the FLM get, set, measure and change messages used
        // by the common base class.
        ids.USE_FT_REPEATS = false;
        return ids;
    }
}
