/*
 * Client accessory for the gas analyser flow sensor, wrapping a GasAnalyserFlowSensBase keyed by
 * the subsystem key. setMax passes the maximum flow straight to that base object.
 */
package psi.bioreactor.plugin.def.client.gasanalyser;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasanalyzer.GasAnalyserFlowSensBase;

public class GasAnalyserFlowSens extends ClientAccessoryBase<GasAnalyserFlowSensBase, GasAnalyserSubSystemCommon> {



    public GasAnalyserFlowSens(GasAnalyserSubSystemCommon sys) {
        super(new GasAnalyserFlowSensBase(sys.getKey()), sys);

    }



    public void setMax(double maxFlow) {
        getBase().setMax(maxFlow);

    }


}
