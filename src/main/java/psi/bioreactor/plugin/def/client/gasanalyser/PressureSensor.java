/*
 * Client accessory wrapping a PressureSensorBase under the gas analyser subsystem key;
 * GasAnalyserSubSystemCommon creates it as a field initialiser.
 */
package psi.bioreactor.plugin.def.client.gasanalyser;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasanalyzer.PressureSensorBase;

public class PressureSensor extends ClientAccessoryBase<PressureSensorBase, GasAnalyserSubSystemCommon> {

    public PressureSensor(GasAnalyserSubSystemCommon sys) {
        super(new PressureSensorBase(sys.getKey()), sys);
    }



}
