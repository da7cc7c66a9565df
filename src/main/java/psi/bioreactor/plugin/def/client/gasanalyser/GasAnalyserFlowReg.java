/*
 * Client accessory for the gas analyser flow regulator, wrapping a GasAnalyserFlowRegBase keyed by
 * the subsystem key. setMax passes the maximum flow straight to that base object.
 */
package psi.bioreactor.plugin.def.client.gasanalyser;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasanalyzer.GasAnalyserFlowRegBase;

public class GasAnalyserFlowReg extends ClientAccessoryBase<GasAnalyserFlowRegBase, GasAnalyserSubSystemCommon> {

    public GasAnalyserFlowReg(GasAnalyserSubSystemCommon sys) {
        super(new GasAnalyserFlowRegBase(sys.getKey()), sys);

    }

    public void setMax(double maxFlow) {
        getBase().setMax(maxFlow);

    }

}
