/*
 * Command device for the "GasAnalyser-N" type. The constructor only forwards the device info and
 * owning device list to CommandDevice. Its initSubSytems override adds a single
 * GasAnalyserSubSystemN bound to this device.
 */
package psi.bioreactor.plugin.def.client.gasanalysern;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.client.live.CommandDevice;

public class DeviceGasAnalyserN extends CommandDevice {

    private static final Logger logger = Logger.getLogger(DeviceGasAnalyserN.class.getName());
    
    
    /**
     * Type string for this variant; it differs from the plain analyser's "GasAnalyser" only by its
     * suffix.
     */
    public static final String TYPE = "GasAnalyser-N"; 

    public DeviceGasAnalyserN(DeviceInfo info, DeviceListSubSystem deviceListSys) {
        super(info, deviceListSys);
    }

    @Override
    protected void initSubSytems() {
        addSubSystem(new GasAnalyserSubSystemN(this));
    }

   
}
