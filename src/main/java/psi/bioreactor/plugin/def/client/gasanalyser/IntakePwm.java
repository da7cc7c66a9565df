/*
 * Client accessory wrapping an IntakePwmBase under the gas analyser subsystem's key, adding no
 * behaviour of its own.
 */
package psi.bioreactor.plugin.def.client.gasanalyser;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasanalyzer.IntakePwmBase;

public class IntakePwm extends ClientAccessoryBase<IntakePwmBase, GasAnalyserSubSystemCommon> {

    public IntakePwm(GasAnalyserSubSystemCommon sys) {
        super(new IntakePwmBase(sys.getKey()), sys);
    }
}
