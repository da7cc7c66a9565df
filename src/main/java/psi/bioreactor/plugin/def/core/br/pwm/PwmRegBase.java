/*
 * Models a PWM-driven regulator, stirrer or pump, whose state is an on flag plus a percentage
 * intensity kept in the inherited value. getValue hides the intensity while the regulator is off
 * by returning NaN, whereas getIntensity reads the stored value directly. The flag and intensity
 * travel as a two-item sequence through serialize and deserialize, which must keep the same item
 * order.
 */
package psi.bioreactor.plugin.def.core.br.pwm;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.protocol.ConstantPhase;
import psi.bioreactor.core.protocol.LinearPhase;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.protocol.SinePhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class PwmRegBase extends AccessoryBase implements PacketSerializable
{
    public static final int STIRRER_TYPE = 0;
    public static final int PUMP_TYPE = 1;

    private static final Color COLOR = new Color(64, 128, 128);
    
    private boolean isOn;
    
    public PwmRegBase(String key, String sysKey, String label)
    {
        super(key, sysKey, label, "%", "0.#", 10.0, 100.0);
        // Starts switched off at 10% intensity.
        initialize(false, 10.0);
    }

    public void initialize(boolean isOnVal, double value)
    {
        setValue(value);
        isOn = isOnVal;
    }
    
    public double getIntensity() { return super.getValue(); }
    /**
     * Takes an int, so fractional intensities can only be set through initialize or deserialize.
     */
    public void setIntensity(int intensity) { super.setValue(intensity); }
    
    public boolean isOn() { return isOn; }
    public void setOn(boolean on) { isOn = on; }

    @Override
    public double getValue()
    {
        // For example, on at 40 returns 40.0, while off at 40 returns NaN even though getIntensity
        // still gives 40.0.
        return (isOn) ? getIntensity() : Double.NaN;
    }
    
    @Override
    public EAccessoryType getType() { return EAccessoryType.REGULATOR; }
    
    @Override
    public AbstractPhase<?>[] supportedPhaseTypes()
    {
        Value scalar = getScalar();
        
        return new AbstractPhase<?>[]{
                new OffPhase(),
                new ConstantPhase(scalar),
                new LinearPhase(scalar),
                new SinePhase(scalar),
                new ScriptPhase("result = " + getIntensity())               
        };
    }

    @Override public Color getGraphColor() { return COLOR; }

    @Override public ParBase serialize()
    {
        // Item 0 is the on flag and item 1 the intensity; deserialize reads them back in that
        // order.
        return ParSequence.newVA(isOn, getIntensity());
    }

    @Override public void deserialize(ParBase o)
    {
        initialize(o.getItem(0).getBool(), o.getItem(1).getDouble());
    }
    
}
