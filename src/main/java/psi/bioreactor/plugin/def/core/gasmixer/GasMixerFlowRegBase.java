/*
 * Describes the gas mixer's overall target-flow regulator as a protocol-controllable accessory. It
 * fixes its key, name, unit and format, offers off, constant, linear, sine and script phases bound
 * to its scalar value, and supplies no default stages.
 */
package psi.bioreactor.plugin.def.core.gasmixer;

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

public class GasMixerFlowRegBase extends AccessoryBase
{
    public GasMixerFlowRegBase( String sysKey )
    {
        super( "flow-reg", sysKey, "GM target flow", GasMixerConstants.UNIT_MIN_RANGE_L, GasMixerConstants.ABS_FMT, 0, Double.NaN );
    }

    public Color getGraphColor()
    {
        return Color.MAGENTA;
    }

    public EAccessoryType getType()
    {
        return EAccessoryType.REGULATOR;
    }

    public AbstractPhase<?>[] supportedPhaseTypes()
    {
        final Value s = getScalar();
        // A new set of phase objects is built on each call, and the script phase starts as an
        // assignment of the value current at that moment.
        return new AbstractPhase[] { new OffPhase(), new ConstantPhase( s ), new LinearPhase( s ), new SinePhase( s ), new ScriptPhase( "result = " + getValue() ) };
    }

    @Override
    public List<ProtocolStage> defaultStages( boolean construct, boolean inParallelEditor )
    {
        // The empty list means the regulator contributes no stages by default.
        return new ArrayList<ProtocolStage>( 0 );
    }
}
