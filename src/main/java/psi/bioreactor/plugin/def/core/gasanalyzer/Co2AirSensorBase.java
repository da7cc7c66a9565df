/*
 * Defines a CO₂ air sensor accessory with a fixed key, label and grey graph colour. Its packet
 * form carries only its error text.
 */
package psi.bioreactor.plugin.def.core.gasanalyzer;

import java.awt.Color;
import java.io.IOException;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParString;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;

public class Co2AirSensorBase extends AccessoryBase implements PacketSerializable
{
    public static final String KEY = "co2-air";
    public static final String LABEL = "GA CO₂ air";
    /**
     * Mid grey, returned by every getGraphColor call.
     */
    public static final Color COL = new Color(160, 160, 160);

    public Co2AirSensorBase(final String sysKey)
    {
        super(KEY, sysKey, LABEL, "ppm", "0", 0.0, 1_000_000.0);
    }
    @Override
    public EAccessoryType getType()
    {
        return EAccessoryType.SENSOR;
    }
    @Override
    public Color getGraphColor()
    {
        return COL;
    }
    @Override
	public ParBase serialize() {
    	// Writes the error text as a single string parameter, the same shape that deserialize
    	// reads.
    	return new ParString(getError());
	}
    @Override
	public void deserialize(final ParBase par) throws IOException {
    	// Reads the parameter as a string and replaces the current error with it.
    	setError(par.getString());
	}
	
}
