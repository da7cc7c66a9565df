// Stand-in for the host client's psi.bioreactor.client.live.Group: the devices that run one
// experiment, their accessories by full key and the group's experiment sub-system.
package psi.bioreactor.client.live;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.experiment.ExperimentSubSystem;
import psi.bioreactor.core.experiment.GroupInfo;

public class Group {

    private final GroupInfo info;
    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private final ExperimentSubSystem experimentSys = new ExperimentSubSystem(this);

    public Group(String name) {
        info = new GroupInfo(name);
    }

    void add(Device dev) {
        devices.add(dev);
        dev.group = this;
        info.deviceKeys.add(dev.getKey());
    }

    public List<Device> devices() {
        return devices;
    }

    public ExperimentSubSystem getExperimentSys() {
        return experimentSys;
    }

    /** The registered accessories whose full key matches; the host's flag picks no subset here. */
    public Collection<ClientAccessoryBase<?, ?>> accessories(Pattern keyPattern, boolean flag) {
        List<ClientAccessoryBase<?, ?>> found = new ArrayList<>();
        for (Device dev : devices)
            for (ClientAccessoryBase<?, ?> acc : dev.accessories())
                if (keyPattern.matcher(acc.getKey()).matches())
                    found.add(acc);
        return found;
    }

    public ClientAccessoryBase<?, ?> getAccessory(String fullKey) {
        for (Device dev : devices)
            for (ClientAccessoryBase<?, ?> acc : dev.accessories())
                if (acc.getKey().equals(fullKey))
                    return acc;
        return null;
    }

    public GroupInfo getInfo() {
        return info;
    }
}
