/*
 * Client accessory for the gas analyser's bubble regulator, wrapping a BubbleRegBase keyed by the
 * subsystem's key. Its value text is the error when one is set, otherwise opened or closed.
 */
package psi.bioreactor.plugin.def.client.gasanalyser;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasanalyzer.BubbleRegBase;

public class BubbleReg extends ClientAccessoryBase<BubbleRegBase, GasAnalyserSubSystemCommon> {

    public BubbleReg(GasAnalyserSubSystemCommon sys) {
        super(new BubbleRegBase(sys.getKey()), sys);
    }

    @Override
    public String getValueText() {
        String err = getError();
        if (err != null) {
            return err;
        }
        return getBase().isOpen() ? "opened" : "closed";
    }


}
