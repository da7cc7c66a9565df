/*
 * Client-side flow regulator accessory for a gas mixer subsystem. It wraps a GasMixerFlowRegBase
 * keyed by the subsystem.
 */
package psi.bioreactor.plugin.def.client.gasmixer;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerFlowRegBase;

public class GasMixerFlowReg extends ClientAccessoryBase<GasMixerFlowRegBase, GasMixerSubSystem> {

    public GasMixerFlowReg(GasMixerSubSystem sys) {
        super(new GasMixerFlowRegBase(sys.getKey()),sys);
    }
    
    /**
     * Passes the flow limit straight to the wrapped base object.
     */
    public void setMax(double maxFlow) {
        getBase().setMax(maxFlow);
    }
        
}
