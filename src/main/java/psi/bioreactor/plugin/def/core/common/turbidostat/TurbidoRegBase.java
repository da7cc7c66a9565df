/*
 * Defines a regulator accessory whose graph colour is derived from the system index. For protocols
 * it offers off, constant, linear, sine, range and script phases, built fresh on each call.
 */
package psi.bioreactor.plugin.def.core.common.turbidostat;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.gui.GUI;
import psi.bioreactor.core.protocol.ConstantPhase;
import psi.bioreactor.core.protocol.LinearPhase;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.RangePhase;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.protocol.SinePhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class TurbidoRegBase extends AccessoryBase
{
    public static final String KEY = "od-reg";

    /**
     * Computed once in the constructor from sysIdx and returned unchanged by every getGraphColor
     * call.
     */
    private Color color;

    /**
     * A non-negative index shifts a darkened cyan by -10 per index, so sysIdx 2 passes -20 to
     * createDiffColor. A negative index yields the darkened cyan unaltered.
     */
    private static Color buildColor(final int sysIdx)
    {
        return sysIdx >= 0 ? GUI.createDiffColor(Color.CYAN.darker(), -10 * sysIdx) : Color.CYAN.darker();
    }

    public TurbidoRegBase(final String sysKey, final String sysName, final int sysIdx)
    {
        super(KEY, sysKey, sysName, "_od", "0.###", -1, 5);
        this.color = buildColor(sysIdx);
    }
    @Override
    public EAccessoryType getType()
    {
        return EAccessoryType.REGULATOR;
    }
    @Override
    public AbstractPhase<?>[] supportedPhaseTypes()
    {
        // The constant, linear and sine phases share this one Value, which is built from
        // getScalar() and set to 1.0 before any phase is made.
        final Value scalar = new Value(getScalar());
        scalar.setValue(1.0);

        // The range phase receives the numbers 0.2 and 1.0 rather than the Value itself. The
        // script phase text embeds the current value, so 0.5 gives "result = 0.5".
        return new AbstractPhase[] { 
        		new OffPhase(), 
                new ConstantPhase(scalar), 
                new LinearPhase(scalar), 
                new SinePhase(scalar), 
                new RangePhase(0.2, scalar.getValue(), "", 1),
                new ScriptPhase("result = " + getValue()) 
            };
    }
    @Override
    public Color getGraphColor()
    {
        return this.color;
    }
}
