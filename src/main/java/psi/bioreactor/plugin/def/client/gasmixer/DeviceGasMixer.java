/*
 * Command device for the "GasMixer" type. The constructor only forwards its arguments to
 * CommandDevice. Its initSubSytems override adds one GasMixerSubSystem bound to this device.
 */
package psi.bioreactor.plugin.def.client.gasmixer;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.client.live.CommandDevice;

public class DeviceGasMixer extends CommandDevice {

    private static final Logger logger = Logger.getLogger(DeviceGasMixer.class.getName());
    
    
    /**
     * Type string that identifies gas mixer devices.
     */
    public static final String TYPE = "GasMixer"; 

    public DeviceGasMixer(DeviceInfo info, DeviceListSubSystem deviceListSys) {
        super(info, deviceListSys);
    }

    @Override
    protected void initSubSytems() {
        addSubSystem(new GasMixerSubSystem(this));
    }

   
}
