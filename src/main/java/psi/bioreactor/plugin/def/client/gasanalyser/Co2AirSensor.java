/*
 * Client accessory wrapping a Co2AirSensorBase under the owning gas analyser subsystem's key,
 * adding no behaviour of its own.
 */
package psi.bioreactor.plugin.def.client.gasanalyser;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasanalyzer.Co2AirSensorBase;

public class Co2AirSensor extends ClientAccessoryBase<Co2AirSensorBase, GasAnalyserSubSystemCommon> {

    public Co2AirSensor(GasAnalyserSubSystemCommon sys) {
        super(new Co2AirSensorBase(sys.getKey()), sys);
    }
}
