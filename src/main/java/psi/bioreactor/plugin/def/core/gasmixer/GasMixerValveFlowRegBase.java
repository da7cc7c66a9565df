/*
 * Target-flow regulator for one gas mixer valve, whose range and display switch between absolute
 * flow and a relative share. The constructor and setGasType keep the display name in step with the
 * valve index and gas. setMode rewrites unit, format and limits for the chosen mode, and
 * supportedPhaseTypes adds the automatic phase only outside absolute mode. serialize and
 * deserialize exchange the gas index, current maximum and absolute maximum as a three-item
 * sequence.
 */
package psi.bioreactor.plugin.def.core.gasmixer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.protocol.AutoPhase;
import psi.bioreactor.core.protocol.ConstantPhase;
import psi.bioreactor.core.protocol.LinearPhase;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.protocol.SinePhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class GasMixerValveFlowRegBase extends AccessoryBase implements PacketSerializable
{
    public static final Color COL = new Color( 40, 80, 255 );
    private int valveIdx;
    private GasType gasType;
    /**
     * Starts at 0, which equals MODE_ABS, so until setMode is called the regulator offers the
     * absolute-mode phase list.
     */
    private int flowMode;
    /**
     * Absolute flow ceiling, kept apart from the current maximum, which percent mode replaces with
     * the gas's relative part count.
     */
    private double absMax;

    public GasMixerValveFlowRegBase( int valveIdx, GasType gasType, double maxAbsFlow, String sysKey )
    {
        // The minimum is MIN_VALVE_THRESHOLD times the ceiling, so a maximum of 400 gives 8.
        super( "valve-" + valveIdx + "-reg", sysKey, staticName( valveIdx, gasType ), gasType.getAbsUnit(), GasMixerConstants.ABS_FMT,
                GasMixerConstants.MIN_VALVE_THRESHOLD * maxAbsFlow, maxAbsFlow );
        this.valveIdx = valveIdx;
        this.absMax = maxAbsFlow;
        // valveIdx must be set before this call, because setGasType builds the name from it.
        setGasType( gasType );
    }


    public Color getGraphColor()
    {
        return gasType.getColor();
    }

    public EAccessoryType getType()
    {
        return EAccessoryType.REGULATOR;
    }

    public AbstractPhase<?>[] supportedPhaseTypes()
    {
        final Value s = getScalar();
        if ( flowMode == GasMixerConstants.MODE_ABS )
        {
            return new AbstractPhase[] { new OffPhase(), new ConstantPhase( s ), new LinearPhase( s ), new SinePhase( s ), new ScriptPhase( "result = " + getValue() ) };
        }
        else
        {
            // Any mode other than MODE_ABS, including MODE_NONE, also gets AutoPhase.
            return new AbstractPhase[] {
                    new OffPhase(), new ConstantPhase( s ), new LinearPhase( s ), new SinePhase( s ), new ScriptPhase( "result = " + getValue() ), new AutoPhase() };
        }
    }

    @Override
    public List<ProtocolStage> defaultStages( boolean construct, boolean inParallelEditor )
    {
        return new ArrayList<ProtocolStage>( 0 );
    }


    public int getValveIdx()
    {
        return valveIdx;
    }

    private static String staticName( int valveIdx, GasType gasType )
    {
        return GasMixerConstants.valveName( valveIdx, gasType, "target" );

    }


    public void setGasType( GasType gasType )
    {
        this.gasType = gasType;
        setName( staticName( valveIdx, gasType ) );
    }

    public GasType getGasType()
    {
        return gasType;
    }

    public ParBase serialize()
    {
        // The order gas ordinal, current maximum, absolute maximum must match deserialize; getMax
        // holds the relative part count while in percent mode.
        return ParSequence.newVA( gasType.ordinal(), getMax(), absMax );
    }

    public void deserialize( ParBase par )
    {
        setGasType( GasType.fromIdx( par.getItem( 0 ).getInt() ) );
        setMax( ( par.getItem( 1 ).getDouble() ) );
        absMax = ( par.getItem( 2 ).getDouble() );
        // The minimum is recomputed from the restored ceiling, as in the constructor.
        setMin( GasMixerConstants.MIN_VALVE_THRESHOLD * absMax );
    }


    public int getMode()
    {
        return flowMode;
    }


    /**
     * Values other than MODE_ABS and MODE_PERC only store the mode and leave unit, format and
     * limits as they were.
     */
    public void setMode( int flowMode )
    {
        this.flowMode = flowMode;
        if ( this.flowMode == GasMixerConstants.MODE_ABS )
        {
            setUnit( gasType.getAbsUnit() );
            setFmtString( GasMixerConstants.ABS_FMT );
            setMax( absMax );
            setMin( GasMixerConstants.MIN_VALVE_THRESHOLD * absMax );
        }
        else if ( this.flowMode == GasMixerConstants.MODE_PERC )
        {
            setUnit( gasType.getPercUnit() );
            final int relUnits = gasType.getRelUnitParts();
            // More than 1000 parts means ppm with whole numbers. CO₂ gets max 1000000 and format
            // "0", while air gets max 100 and format "0.##".
            setFmtString( relUnits <= 1000 ? GasMixerConstants.PERC_FMT : GasMixerConstants.PPM_FMT );
            setMax( relUnits );
            setMin( 0 );
        }
    }


    public double getAbsMax()
    {
        return absMax;
    }

}
