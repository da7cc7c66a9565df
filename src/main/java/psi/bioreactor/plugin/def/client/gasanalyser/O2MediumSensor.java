/*
 * Deprecated client accessory wrapping an O2MediumSensorBase built from the subsystem key, with
 * the unit fixed to mBar.
 */
package psi.bioreactor.plugin.def.client.gasanalyser;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasanalyzer.O2MediumSensorBase;

@Deprecated
public class O2MediumSensor extends ClientAccessoryBase<O2MediumSensorBase, GasAnalyserSubSystemCommon> {

    public O2MediumSensor(GasAnalyserSubSystemCommon sys) {
        super(new O2MediumSensorBase(sys.getKey(), "mBar"), sys);
    }

}
