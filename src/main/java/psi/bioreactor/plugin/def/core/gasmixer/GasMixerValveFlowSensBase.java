/*
 * Measured-flow sensor for one gas mixer valve, the reading counterpart of the valve regulator. It
 * names itself from the valve index and gas, switches unit, format and upper limit with setMode,
 * and serializes only the gas index.
 */
package psi.bioreactor.plugin.def.core.gasmixer;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;

public class GasMixerValveFlowSensBase extends AccessoryBase implements PacketSerializable
{
    public static final Color COL = new Color( 70, 160, 255 );
    private int valveIdx;
    private GasType gasType;
    /**
     * Defaults to 0, the MODE_ABS code, matching the absolute unit and format the constructor
     * sets.
     */
    private int flowMode;

    public GasMixerValveFlowSensBase( int valveIdx, GasType gasType, String sysKey )
    {
        super( "valve-" + valveIdx + "-sens", sysKey, staticName( valveIdx, gasType ), gasType.getAbsUnit(), GasMixerConstants.ABS_FMT, 0, Double.NaN );
        this.valveIdx = valveIdx;
        // Called after valveIdx is assigned, because the name includes the index.
        setGasType( gasType );
    }


    public EAccessoryType getType()
    {
        return EAccessoryType.SENSOR;
    }

    public Color getGraphColor()
    {
        // Two brighter steps make it a lighter shade of the colour the valve regulator plots with
        // gasType.getColor().
        return gasType.getColor().brighter().brighter();
    }


    public int getValveIdx()
    {
        return valveIdx;
    }

    private static String staticName( int valveIdx, GasType gasType )
    {
        return GasMixerConstants.valveName( valveIdx, gasType, "current" );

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
        // The sequence holds one item, the gas ordinal, which deserialize maps back through
        // fromIdx; an out-of-range value becomes GAS_X.
        return ParSequence.newVA( gasType.ordinal() );
    }

    public void deserialize( ParBase par )
    {
        setGasType( GasType.fromIdx( par.getItem( 0 ).getInt() ) );
    }


    public int getMode()
    {
        return flowMode;
    }


    public void setMode( int flowMode )
    {
        this.flowMode = flowMode;
        if ( this.flowMode == GasMixerConstants.MODE_ABS )
        {
            setUnit( gasType.getAbsUnit() );
            setFmtString( GasMixerConstants.ABS_FMT );
            // The upper limit is NaN in absolute mode, as in the constructor; unlike the
            // regulator, this method never changes the minimum.
            setMax( Double.NaN );
        }
        else if ( this.flowMode == GasMixerConstants.MODE_PERC )
        {
            setUnit( gasType.getPercUnit() );
            final int relUnits = gasType.getRelUnitParts();
            setFmtString( relUnits <= 1000 ? GasMixerConstants.PERC_FMT : GasMixerConstants.PPM_FMT );
            setMax( relUnits );
        }
    }
}
