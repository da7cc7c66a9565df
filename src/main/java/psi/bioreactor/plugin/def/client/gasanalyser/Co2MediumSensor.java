/*
 * Deprecated client accessory wrapping a Co2MediumSensorBase built from the gas analyser
 * subsystem's key and a unit supplied by the caller.
 */
package psi.bioreactor.plugin.def.client.gasanalyser;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasanalyzer.Co2MediumSensorBase;

@Deprecated
public class Co2MediumSensor extends ClientAccessoryBase<Co2MediumSensorBase, GasAnalyserSubSystemCommon> {

    public Co2MediumSensor(GasAnalyserSubSystemCommon sys, String unit) {
        super(new Co2MediumSensorBase(sys.getKey(), unit), sys);
    }

}
