/*
 * Defines a regulator accessory with a percent unit and a green graph colour. It declares neither
 * phase types nor default stages.
 */
package psi.bioreactor.plugin.def.core.gasanalyzer;

import java.awt.Color;
import java.util.List;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class IntakePwmBase extends AccessoryBase
{
    public IntakePwmBase(final String sysKey)
    {
        super("intake-pwm", sysKey, "GA intake pwm", "%", "0", 0, 100);
    }
    @Override
    public EAccessoryType getType()
    {
        return EAccessoryType.REGULATOR;
    }
    @Override
    public Color getGraphColor()
    {
        return Color.GREEN;
    }
    @Override
    public int getGraphStyle()
    {
        // Overrides the inherited graph style with a fixed 0.
        return 0;
    }
    @Override
    public AbstractPhase<?>[] supportedPhaseTypes()
    {
        // Returns null, not an empty array. A caller that iterates the result without a null check
        // gets a NullPointerException.
        return null;
    }
    @Override
    public List<ProtocolStage> defaultStages(final boolean makeEmpty, final boolean allowConfig)
    {
        // Also null rather than an empty list, regardless of both flags.
        return null;
    }
}
