/*
 * Gas analyser subsystem that extends the shared behaviour with a critical pressure accessory. The
 * accessory is built in the constructor and handed to addAccessory during registerAccessories.
 */
package psi.bioreactor.plugin.def.client.gasanalysers;

import java.util.logging.Logger;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.plugin.def.client.gasanalyser.GasAnalyserSubSystemCommon;

public class GasAnalyserSubSystem extends GasAnalyserSubSystemCommon {

    private static final Logger logger = Logger.getLogger(GasAnalyserSubSystem.class.getName());

    /**
     * Created once in the constructor, so every registerAccessories call passes this same
     * instance.
     */
    private CritPressure critPressure;

    public GasAnalyserSubSystem(Device device) {
        super(device);
        critPressure = new CritPressure(this);
    }

    
    @Override
    protected void registerAccessories() {
        super.registerAccessories();
        // Added after the common accessories that the parent registers.
        addAccessory(critPressure);
    }

   
}
