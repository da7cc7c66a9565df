/*
 * Defines a flow regulator accessory offering off, constant, linear, sine and script phases, with
 * a magenta graph colour and no default protocol stages.
 */
package psi.bioreactor.plugin.def.core.gasanalyzer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.protocol.ConstantPhase;
import psi.bioreactor.core.protocol.LinearPhase;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.protocol.SinePhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class GasAnalyserFlowRegBase extends AccessoryBase
{
    /**
     * A brighter shade than the plain magenta of the bubble regulator.
     */
    private static final Color COLOR = Color.MAGENTA.brighter();

    public GasAnalyserFlowRegBase(final String sysKey)
    {
        super("flow-reg", sysKey, "GA target flow", "ml/min@400", "0.#", 0, Double.NaN);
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
        // Unlike the turbidostat regulator, the constant, linear and sine phases are given
        // getScalar() directly, with no new Value and no preset of 1.0.
        final Value scalar = getScalar();
        // The script phase text embeds the current value, so 12.5 gives "result = 12.5".
        return new AbstractPhase[] {
        		new OffPhase(), 
                new ConstantPhase(scalar), 
                new LinearPhase(scalar), 
                new SinePhase(scalar), 
                new ScriptPhase("result = " + getValue()) 
            };
    }
    @Override
    public List<ProtocolStage> defaultStages(final boolean makeEmpty, final boolean allowConfig)
    {
    	// Both flags are ignored, and each call returns a new empty list.
    	return new ArrayList<ProtocolStage>(0);
    }
}
