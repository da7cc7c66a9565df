/*
 * Client-side critical pressure accessory for a gas analyser subsystem, wrapping a new
 * CritPressureBase built from that subsystem's key.
 */
package psi.bioreactor.plugin.def.client.gasanalysers;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasanalyzer.CritPressureBase;

public class CritPressure extends ClientAccessoryBase<CritPressureBase, GasAnalyserSubSystem> {

    public CritPressure(GasAnalyserSubSystem sys) {
        super(new CritPressureBase(sys.getKey()),sys);
    }
        
}
