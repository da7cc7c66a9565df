/*
 * Defines the AOM command device, which carries exactly two subsystems: an FLM subsystem and the
 * main valve subsystem. initSubSytems adds them in that order, each created with this device as
 * its owner.
 */
package psi.bioreactor.plugin.def.client.fluorpen;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.client.common.flm.FlmSubSystem;
import psi.bioreactor.plugin.def.client.live.CommandDevice;

public class DeviceAOM extends CommandDevice {

    private static final Logger logger = Logger.getLogger(DeviceAOM.class.getName());

    public static final String TYPE = "AOM";

    public DeviceAOM(DeviceInfo info, DeviceListSubSystem deviceListSys) {
        super(info, deviceListSys);
    }

    @Override
    protected void initSubSytems() {
        addSubSystem(new FlmSubSystem(this));
        addSubSystem(new MainValveSubSystem(this));
    }
}
