/*
 * Defines an on/off regulator accessory that offers off, on and script phases, adds no default
 * protocol stages, and counts as open while its value is a number.
 */
package psi.bioreactor.plugin.def.core.gasanalyzer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.OnPhase;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class BubbleRegBase extends AccessoryBase
{
    private static final Color COLOR = Color.MAGENTA;

    public BubbleRegBase(final String sysKey)
    {
        super("bubble-reg", sysKey, "GA bubbles", "_onoff", "0", 0, 1);
    }
    @Override
    public Color getGraphColor()
    {
        return COLOR;
    }
    @Override
    public EAccessoryType getType()
    {
        return EAccessoryType.REGULATOR;
    }
    @Override
    public AbstractPhase<?>[] supportedPhaseTypes()
    {
        // The script phase is seeded with the current value as text, so a NaN value gives "result
        // = NaN".
        return new AbstractPhase[] {
        		new OffPhase(), 
                new OnPhase(), 
                new ScriptPhase("result = " + getValue()) };
    }
    @Override
    public List<ProtocolStage> defaultStages(final boolean makeEmpty, final boolean allowConfig)
    {
    	// Both flags are ignored, and each call returns a new empty list.
    	return new ArrayList<ProtocolStage>(0);
    }
    @Override
    public boolean isOpen()
    {
        // Any number counts as open, including 0. Only NaN counts as closed.
        return !Double.isNaN(getValue());
    }
}
