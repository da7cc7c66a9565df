/*
 * Exposes a switch pump's medium usage as a separate client accessory, built on that pump's own
 * base and shown through the inherited text formatting.
 */
package psi.bioreactor.plugin.def.client.br.switches;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.br.switches.SwitchPumpMediumUsageBase;

/**
 * BR switch (peristaltic) pump medium usage.
 * 
 */
public class SwitchPumpMediumUsage extends ClientAccessoryBase<SwitchPumpMediumUsageBase, SwitchesSubSystem> {
    /**
     * Constructor.
     * 
     * @param pump the associated pump
     */
    public SwitchPumpMediumUsage(Switch pump) {
        // The usage base wraps the pump's base, and the accessory joins the pump's own sub-system.
        super(new SwitchPumpMediumUsageBase(pump.getBase()), pump.getSubSystem());
    }

    @Override
    public String getValueText() {
        return getValueText("0");
    }
}
