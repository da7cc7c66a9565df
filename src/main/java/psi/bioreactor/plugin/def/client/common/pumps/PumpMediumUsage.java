/*
 * Client accessory for a pump's medium usage. It builds its own PumpMediumUsageBase from the
 * pump's base, shares the pump's subsystem, and passes "0" to the inherited text formatting.
 */
package psi.bioreactor.plugin.def.client.common.pumps;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.common.pumps.PumpMediumUsageBase;

/**
 * Medium usage of a pump
 */
public class PumpMediumUsage extends ClientAccessoryBase<PumpMediumUsageBase, PumpsSubSystem>
{
    public PumpMediumUsage(Pump pump)
    {
        super(new PumpMediumUsageBase(pump.getBase()), pump.getSubSystem());
    }
    
    @Override
    public String getValueText()
    {
        return getValueText("0");
    }
    
}
