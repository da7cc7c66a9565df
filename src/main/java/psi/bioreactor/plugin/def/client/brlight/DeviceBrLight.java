package psi.bioreactor.plugin.def.client.brlight;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.client.live.CommandDevice;

public class DeviceBrLight extends CommandDevice {
    private static final Logger logger = Logger.getLogger(DeviceBrLight.class.getName());
    public static final String TYPE = "BRLight";

    public DeviceBrLight(DeviceInfo info, DeviceListSubSystem deviceListSys) {
        super(info, deviceListSys);
    }

    @Override
    protected void initSubSytems() {
        addSubSystem(new BrLightsSubSystem(this));
    }
}
