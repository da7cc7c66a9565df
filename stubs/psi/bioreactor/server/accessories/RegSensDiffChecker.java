// Stand-in for the host's psi.bioreactor.server.accessories.RegSensDiffChecker: warns the users when a regulator's
// target and its sensor differ by more than a threshold (or, relative, that part of the target) for longer than a
// time threshold.
package psi.bioreactor.server.accessories;

import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public class RegSensDiffChecker {

    private final ServerAccessoryBase<?, ?> regulator;
    private int timeThresholdSec;
    private double valueDiffThreshold;
    private int since = -1;
    private boolean warned, relative;

    public RegSensDiffChecker(ServerAccessoryBase<?, ?> regulator, int timeThresholdSec, double valueDiffThreshold) {
        this.regulator = regulator;
        this.timeThresholdSec = timeThresholdSec;
        this.valueDiffThreshold = valueDiffThreshold;
    }

    public RegSensDiffChecker(ServerAccessoryBase<?, ?> regulator, int timeThresholdSec, double valueDiffThreshold, boolean relative) {
        this(regulator, timeThresholdSec, valueDiffThreshold);
        this.relative = relative;
    }

    public boolean isAccessoryOk(ServerAccessoryBase<?, ?> acc) {
        return !warned;
    }

    public void checkAccessory(int upTimeSec, IServerAccessory sensor, boolean wasOk) {
        double diff = sensor == null ? Double.NaN : Math.abs(regulator.getValue() - sensor.getValue());
        if (!(diff > getValuDiffThreshold() * (relative ? Math.abs(regulator.getValue()) : 1))) {
            since = -1;
            if (warned)
                notify(WatchDogEventType.INFO, ": sensor is back at the regulator's value");
            warned = false;
        } else if (since < 0) {
            since = upTimeSec;
        } else if (!warned && upTimeSec - since >= timeThresholdSec) {
            warned = true;
            notify(WatchDogEventType.WARNING, ": sensor differs from the regulator by " + diff + " for "
                    + (upTimeSec - since) + " s");
        }
    }

    private void notify(WatchDogEventType type, String text) {
        Server.getWatchDog().notifyUser("experiment", type, regulator.getName() + text);
    }

    public int getTimeThresholdSec() {
        return timeThresholdSec;
    }

    public void setTimeThresholdSec(int sec) {
        timeThresholdSec = sec;
    }

    public double getValuDiffThreshold() {
        return valueDiffThreshold;
    }

    public void setValuDiffThreshold(double value) {
        valueDiffThreshold = value;
    }
}
