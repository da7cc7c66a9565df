/*
 * Command device for the "GasAnalyser" type. The constructor only forwards the device info and
 * owning device list to CommandDevice. Its initSubSytems override adds one GasAnalyserSubSystem
 * bound to this device, which brings in the critical pressure accessory.
 */
package psi.bioreactor.plugin.def.client.gasanalysers;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.client.live.CommandDevice;

public class DeviceGasAnalyser extends CommandDevice {

    private static final Logger logger = Logger.getLogger(DeviceGasAnalyser.class.getName());
    
    
    /**
     * Compared against the "GasAnalyser-N" type; the two strings differ only by the suffix.
     */
    public static final String TYPE = "GasAnalyser"; 

    public DeviceGasAnalyser(DeviceInfo info, DeviceListSubSystem deviceListSys) {
        super(info, deviceListSys);
    }

    @Override
    protected void initSubSytems() {
        addSubSystem(new GasAnalyserSubSystem(this));
    }

   
}
