/*
 * Client-side wrapper for a pump valve that reports its state as text: the error message if there
 * is one, otherwise "opened" or "closed".
 */
package psi.bioreactor.plugin.def.client.common.pumps;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.common.pumps.PumpValveBase;

public class PumpValve extends ClientAccessoryBase<PumpValveBase, PumpsSubSystem> {

    public PumpValve(PumpValveBase valve, PumpsSubSystem sys) {
        super(valve, sys);
    }

    @Override
    public String getValueText() {
        String err = getError();
        // Any non-null error replaces the open/closed state in the text.
        if (err != null) {
            return err;
        }

        return getBase().isOpen() ? "opened" : "closed";
    }
    
}
