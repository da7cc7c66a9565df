/*
 * Client-side view of a single pump. It wraps a PumpBase, formats the pump's value for display,
 * and applies incoming value packets to the base: an error, on/off state and the current value.
 * After each deserialization it rebuilds the valve wrappers to match the base's hasValves flag, so
 * valves() returns either an array of VALVES_COUNT wrappers or null.
 */
package psi.bioreactor.plugin.def.client.common.pumps;

import java.io.IOException;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.plugin.def.core.common.pumps.PumpBase;

/**
 * Client-side pump accessory
 */
public class Pump extends ClientAccessoryBase<PumpBase, PumpsSubSystem>
{
    
    /**
     * PumpValve of this Pump, created on deserialization if the pump has valves.
     */
    private PumpValve[] valves;
    
    /**
     * Creates a new pump
     *
     * @param pumpBase the underlying pump data
     * @param sys the pumps subsystem this pump belongs to
     */
    public Pump(PumpBase pumpBase, PumpsSubSystem sys)
    {
        super(pumpBase, sys);
    }
    
    /**
     * Get the text that reflects the current value of this pump.
     *
     * @return the error, "off", or the value with a rotation arrow
     */
    @Override
    public String getValueText()
    {
        // An error takes priority, so neither the "off" text nor the value is shown while an error
        // is set.
        String err = getError();
        if (err != null)
        {
            return err;
        }
        
        // A NaN value is read as the pump being switched off.
        if (Double.isNaN(getValue()))
        {
            return "off";
        }
        
        String txt = super.getValueText();
        // Only LEFT gets the counter-clockwise arrow; any other rotation gets the clockwise one,
        // so a base text T becomes "T ↷" for RIGHT.
        txt += getRotation() == PumpBase.LEFT ? " ↶" : " ↷";
        return txt;
    }
    
    /**
     * On error, only the error text changes and the base is left untouched. Otherwise the error is
     * cleared. A null, non-numeric or NaN packet switches the base off and keeps its old value. A
     * finite number switches it on and stores the number as the value.
     */
    @Override
    public void handleValueChanged(ParBase o, boolean isError)
    {
        if (isError)
        {
            setError(o == null ? "Unknown error" : o.getValue().toString());
            return;
        }
        
        setError(null);
        if (o == null || !o.isNumber())
        {
            getBase().setOn(false);
        }
        else
        {
            double flow = o.getDouble();
            if (Double.isNaN(flow))
            {
                getBase().setOn(false);
            }
            else
            {
                getBase().setOn(true);
                getBase().setValue(flow);
            }
        }
    }
    
    public PumpValve[] valves()
    {
        return valves;
    }
    
    /**
     * Existing valve objects are kept and only null slots are filled, so repeated deserialization
     * reuses the same wrappers. When the base has no valves, the array is dropped.
     */
    private void createValves()
    {
        final boolean hasValves = getBase().hasValves;
        if (hasValves)
        {
            if (valves == null)
            {
                valves = new PumpValve[PumpBase.VALVES_COUNT];
            }
            for (int i = 0; i < PumpBase.VALVES_COUNT; i++)
            {
                if (valves[i] == null)
                {
                    valves[i] = new PumpValve(getBase().getValve(i), getSubSystem());
                }
            }
        }
        else
        {
            valves = null;
        }
    }
    
    public double getFlow()
    {
        return getBase().getFlow();
    }
    
    public void setFlow(double flow)
    {
        getBase().setFlow(flow);
    }
    
    public int getPumpIdx()
    {
        return getBase().getPumpIdx();
    }
    
    public int getRotation()
    {
        return getBase().getRotation();
    }
	
	public boolean hasValves()
		{
		return getBase().hasValves;
		}
    
    @Override
    public void deserialize(ParBase o) throws IOException
    {
        super.deserialize(o);
        // Runs after super.deserialize so that hasValves reflects the data just read.
        createValves();
    }
}
