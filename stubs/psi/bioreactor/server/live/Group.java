// Stand-in for the host's psi.bioreactor.server.live.Group: devices that share one experiment; accessories and
// sub-systems are looked up across them.
package psi.bioreactor.server.live;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import psi.bioreactor.server.accessories.IExtendedAccessory;
import psi.bioreactor.server.accessories.ISuspendableAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;

public class Group {

    private final List<Device<?, ?>> devices = new CopyOnWriteArrayList<>();
    private final LiveExperimentSubSystem experimentSys = new LiveExperimentSubSystem(this);

    Group(Device<?, ?> dev) {
        devices.add(dev);
    }

    void remove(Device<?, ?> dev) {
        devices.remove(dev);
    }

    /** Adds a device to the group (the user's choice of the devices that share one experiment). */
    public void add(Device<?, ?> dev) {
        if (!devices.contains(dev))
            devices.add(dev);
    }

    public ServerAccessoryBase<?, ?> getAccessory(String accKey) {
        for (Device<?, ?> dev : devices)
            for (ServerAccessoryBase<?, ?> acc : dev.accessories())
                if (acc.getKey().equals(accKey))
                    return acc;
        return null;
    }

    public Collection<ServerAccessoryBase<?, ?>> accessories(Pattern keyPattern, boolean b) {
        List<ServerAccessoryBase<?, ?>> found = new ArrayList<>();
        for (Device<?, ?> dev : devices)
            for (ServerAccessoryBase<?, ?> acc : dev.accessories())
                if (keyPattern.matcher(acc.getKey()).matches())
                    found.add(acc);
        return found;
    }

    public <T> List<T> getSubSystems(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Device<?, ?> dev : devices)
            for (DeviceSubSystem sys : dev.subSystems)
                if (type.isInstance(sys))
                    found.add(type.cast(sys));
        return found;
    }

    public LiveExperimentSubSystem getExperimentSys() {
        return experimentSys;
    }

    /** Suspends the suspendable accessories that match the cause's pattern (e.g. lights during a measurement). */
    public void suspendAllSuspendables(IExtendedAccessory cause, boolean b) {
        for (ServerAccessoryBase<?, ?> acc : accessories(cause.getSuspendPattern(), b))
            if (acc instanceof ISuspendableAccessory && acc != cause)
                acc.suspend(experimentSys.getDurationSec(), b);
    }

    public void resumeAllSuspendables(IExtendedAccessory cause, boolean b1, boolean b2) {
        for (ServerAccessoryBase<?, ?> acc : accessories(cause.getSuspendPattern(), b1))
            if (acc instanceof ISuspendableAccessory && acc != cause)
                acc.resume(experimentSys.getDurationSec(), b2);
    }
}
