/*
 * Reports the medium volume in ml used by one switch. It is keyed as the switch key plus
 * "-consumption" and labelled after the switch's static name. Its display precision adapts to the
 * current value, and its graph colour is derived from the switch's colour.
 */
package psi.bioreactor.plugin.def.core.br.switches;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.gui.GUI;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class SwitchPumpMediumUsageBase extends AccessoryBase
{
    public static final String SUFFIX = "-consumption";
    private SwitchBase pump;
    
    public SwitchPumpMediumUsageBase(SwitchBase pump)
    {
        // The label uses the static name, so a custom label given to the switch is not reflected
        // here.
        super(pump.getKey() + SUFFIX, null, SwitchBase.getStaticName(pump.getIdx(), pump.isReverted()) + " usage", "ml", "0.#", 0, Double.NaN);

        this.pump = pump;
    }

    @Override
    public EAccessoryType getType() { return EAccessoryType.OTHER; }

    @Override public String getFmtString()
    {
        // For example, 42.5 selects "0.##", 512 selects "0.#" and 2048 selects "0"; a NaN value
        // keeps whatever format was set last.
        double val = getValue();
        if(!Double.isNaN(val))
        {
            if(val < 100)
                setFmtString("0.##");
            else if(val < 1000)
                setFmtString("0.#");
            else
                setFmtString("0");
        }
        
        return super.getFmtString();
    }
    
    /**
     * Darkens or shifts the pump's own colour by -20 so the usage curve sits next to, but differs
     * from, the switch curve.
     */
    @Override public Color getGraphColor() { return GUI.createDiffColor(pump.getGraphColor(), -20); }
    
    @Override public AbstractPhase<?>[] supportedPhaseTypes() { return null; }
}
