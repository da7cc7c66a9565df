// Stand-in for the host client's psi.bioreactor.client.plugin.ClientPlugin: what a plug-in gives the
// client: device proxies, sub-systems and protocol phase editors.
package psi.bioreactor.client.plugin;

import psi.bioreactor.client.gui.protocol.phases.PhaseTypePanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.device.DeviceInfo;

public interface ClientPlugin {

    /** The client device of a server device, null where the type is unknown or not licensed. */
    Device createDevice(DeviceInfo info, DeviceListSubSystem deviceListSys);

    DeviceSubSystem createSubSystem(String systemName, Device device);

    PhaseTypePanel<?> createPhaseTypePanel(String phaseKey);
}
