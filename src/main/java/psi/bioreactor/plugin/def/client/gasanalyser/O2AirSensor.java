/*
 * Client accessory wrapping an O2AirSensorBase under the gas analyser subsystem key; canMeasureRaw
 * is overridden to report that raw measurement is supported.
 */
package psi.bioreactor.plugin.def.client.gasanalyser;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasanalyzer.O2AirSensorBase;

public class O2AirSensor extends ClientAccessoryBase<O2AirSensorBase, GasAnalyserSubSystemCommon> {

    public O2AirSensor(GasAnalyserSubSystemCommon sys) {
        super(new O2AirSensorBase(sys.getKey()), sys);
    }

    @Override
    public boolean canMeasureRaw() {
        return true;
    }


}
