package psi.bioreactor.plugin.def.client.br.switches;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.br.switches.SwitchBase;

/**
 * A BR switch controlling a digital output.
 * 
 */
public class Switch extends ClientAccessoryBase<SwitchBase, SwitchesSubSystem> {
    /**
     * Constructor.
     * 
     * @param idx device-wise switch index
     * @param reverted if the switch has the hardware NC/NO option
     * @param label display label
     */
    public Switch(int idx, boolean reverted, String label, SwitchesSubSystem sys) {
        super(new SwitchBase(idx, reverted, sys.getKey(), label), sys);
    }

    @Override
    public String getValueText() {
        String err = getError();
        if (err != null)
            return err;
        return getBase().isOpen() ? "opened" : "closed";
    }

    // ======================================================
    // Getters/Setters
    // ======================================================

    public double getFlow() {
        return getBase().getFlow();
    }

    public void setFlow(double flow) {
        getBase().setFlow(flow);
    }

    /**
     * @return if the associated output is NC
     */
    boolean isReverted() {
        return getBase().isReverted();
    }
}
