// Stand-in for the host's description of a device group (the devices that run one experiment): its
// name and the keys of its devices.
package psi.bioreactor.core.experiment;

import java.util.ArrayList;
import java.util.List;

public class GroupInfo {

    public String name;
    public final List<String> deviceKeys = new ArrayList<>();

    public GroupInfo(String name) {
        this.name = name;
    }

    public void copyFrom(GroupInfo other) {
        name = other.name;
        deviceKeys.clear();
        deviceKeys.addAll(other.deviceKeys);
    }
}
