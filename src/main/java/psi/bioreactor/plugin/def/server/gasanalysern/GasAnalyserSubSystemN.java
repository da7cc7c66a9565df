/*
 * Gas analyser subsystem for the N variant that keeps the common behaviour. Both overrides only
 * call GasAnalyserSubSystemCommon, so it has exactly the shared answer handlers and accessories.
 */
package psi.bioreactor.plugin.def.server.gasanalysern;

import psi.bioreactor.plugin.def.server.gasanalyser.GasAnalyserSubSystemCommon;
import psi.bioreactor.server.live.Device;

public class GasAnalyserSubSystemN
        extends GasAnalyserSubSystemCommon
{
    public GasAnalyserSubSystemN(Device<?, ?> device) {
        super(device);
    }

    public void initAnswerHandlers() {
        super.initAnswerHandlers();
        
        // nothing new
    }
    
    @Override
    protected void registerAccessories() {
        super.registerAccessories();
        
        // nothing new
    }
        
}
