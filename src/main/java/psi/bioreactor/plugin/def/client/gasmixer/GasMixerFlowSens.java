/*
 * Client-side flow sensor accessory for a gas mixer subsystem. It wraps a GasMixerFlowSensBase
 * keyed by the subsystem.
 */
package psi.bioreactor.plugin.def.client.gasmixer;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerFlowSensBase;

public class GasMixerFlowSens extends ClientAccessoryBase<GasMixerFlowSensBase, GasMixerSubSystem> {

    public GasMixerFlowSens(GasMixerSubSystem sys) {
        super(new GasMixerFlowSensBase(sys.getKey()),sys);
    }
        
    /**
     * Passes the flow limit straight to the wrapped sensor base.
     */
    public void setMax(double maxFlow) {
        getBase().setMax(maxFlow);
    }
}
