// Stand-in for the host's psi.bioreactor.server.accessories.ValueExceededChecker: warns the users when an
// accessory's value leaves its range (and tells them when it is back).
package psi.bioreactor.server.accessories;

import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.server.Server;

public class ValueExceededChecker {

    public boolean isAccessoryOk(ServerAccessoryBase<?, ?> acc) {
        double v = acc.getValue();
        return Double.isNaN(v) || !(v < acc.getMin()) && !(v > acc.getMax());
    }

    public void checkAccessory(int upTimeSec, ServerAccessoryBase<?, ?> acc, boolean wasIn) {
        boolean in = isAccessoryOk(acc);
        if (in != wasIn)
            Server.getWatchDog().notifyUser("experiment", in ? WatchDogEventType.INFO : WatchDogEventType.WARNING,
                    acc.getName() + (in ? ": value back in range " : ": value out of range ") + acc.getValue());
    }
}
