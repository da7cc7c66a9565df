/*
 * A protocol phase holding a constant pH setpoint and a dosing mode (pump or valve), which it
 * hands to the accessory as a PhRegValue. The setpoint lives in one Value object shared by
 * getValue, the graph, the min/max bounds and serialization. JAXB maps only the mode field and,
 * through the private setter, the setpoint. Packets are a two-item sequence: a map holding the
 * scalar and the bound flag, followed by the mode. deserialize reads them back in that same shape.
 */
package psi.bioreactor.plugin.def.core.common.chemostat;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

/**
 * With XmlAccessType.NONE only annotated members reach XML: the mode field and the "value" setter.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = PhConstantPhase.KEY)
public class PhConstantPhase extends AbstractPhase<PhConstantPhase.PhRegValue>
{
    public static final String KEY = "ph-cont";
    
    private boolean isBound;
    private Value scalar;
    
    @XmlElement
    public int mode; 
    
    /** Requested pH together with the dosing mode */
    public static class PhRegValue
    {
        public static final int MODE_PUMP = 0;
        public static final int MODE_VALVE = 1;
        
        public double value;
        public int mode;
        
        public PhRegValue(double value, int mode)
        {
            this.value = value;
            this.mode = mode;
        }
    }
    
    public PhConstantPhase()
    {
        // Starts with an empty Value and pump mode; the setpoint is filled in later by
        // setValueJaxb, copyFrom or deserialize.
        scalar = new Value("");
        mode = PhRegValue.MODE_PUMP;
    }

    public PhConstantPhase(Value scalar, int mode)
    {
        // Wraps the given Value in a new Value object instead of keeping the caller's reference.
        this.scalar = new Value(scalar);
        this.mode = mode;
    }

    @Override
    public String getKey() { return KEY; }

    @Override
    public PhRegValue getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration)
    {
        // A NaN setpoint falls back to pH 7.0, so an unset default phase yields PhRegValue(7.0,
        // MODE_PUMP); the time arguments are ignored.
        return new PhRegValue(Double.isNaN(scalar.getValue()) ? 7.0 : scalar.getValue(), mode);
    }

    @Override
    public String getName()
    {
        return "Constant";
    }

    @Override
    public String getDescription()
    {
        MyDecimalFormatter fmt = new MyDecimalFormatter("0.####");
        // For example, setpoint 6.5 in valve mode gives "Constant:6.5-valve"; any mode other than
        // MODE_PUMP prints as valve.
        return getName() + ":" + fmt.format(scalar.getValue()) + "-" + (mode == PhRegValue.MODE_PUMP ? "pump" : "valve");
    }

    @Override
    public double getGraphValue(int timeSec, int phaseDuration)
    {
        // Unlike getValue there is no 7.0 fallback, so an unset setpoint reaches the graph as NaN.
        return scalar.getValue();
    }

    @Override
    protected void serializeInt(ParMap.Builder bld)
    {
        scalar.serializeInt(bld);
        bld.put("bound", isBound);
    }
    
    @Override public ParBase serialize()
    {
        ParMap.Builder bld = new ParMap.Builder();
        serializeInt(bld);
        return ParSequence.newVA(bld.getMap(), mode);
    }

    @Override public void deserialize(ParBase o)
    {
        scalar.deserialize(o.getItem(0));
        // The bound flag is read from the same map as the scalar; when the key is absent, isBound
        // becomes false.
        ParBase boundObj = o.getItem(0).get("bound");
        isBound = (boundObj == null) ? false : boundObj.getBool();
        mode = o.getItem(1).getInt();
    }    
    
    @Override public void setBound(boolean bound) { isBound = bound; }

    @Override public boolean isBound() { return isBound; }

    @Override public boolean isConfig() { return false; }

    @Override public boolean isScripting() { return false; }
    
    @Override public Value getScalar() { return scalar; }

    private double getValueJaxb() { return scalar.getValue(); }

    @XmlElement(name = "value")
    private void setValueJaxb(double v) { scalar.setValue(v); }

    /**
     * The cast throws ClassCastException for any other phase type; only the setpoint and mode are
     * copied, while isBound is left unchanged.
     */
    @Override public void copyFrom(AbstractPhase<?> jaxb)
    {
        PhConstantPhase ph = (PhConstantPhase)jaxb;
        scalar.setValue(ph.scalar.getValue());
        this.mode = ph.mode;
    }

    /**
     * Minimum and maximum are both the setpoint because the value never changes over the phase.
     */
    @Override public double effectiveMin() { return scalar.getValue(); }

    @Override public double effectiveMax() { return scalar.getValue(); }
}
