/*
 * Gas analyser subsystem that adds nothing beyond the shared gas analyser behaviour: the
 * constructor passes its owning device to GasAnalyserSubSystemCommon unchanged.
 */
package psi.bioreactor.plugin.def.client.gasanalysern;

import java.util.logging.Logger;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.plugin.def.client.gasanalyser.GasAnalyserSubSystemCommon;

public class GasAnalyserSubSystemN extends GasAnalyserSubSystemCommon {

    private static final Logger logger = Logger.getLogger(GasAnalyserSubSystemN.class.getName());

    
    public GasAnalyserSubSystemN(Device device) {
        super(device);
    }

    
    /**
     * Registers only the common accessories; unlike GasAnalyserSubSystem, no critical pressure
     * accessory is added.
     */
    @Override
    protected void registerAccessories() {
        super.registerAccessories();
    }

   
}
