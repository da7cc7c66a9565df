/*
 * Defines a dissolved O₂ sensor accessory whose unit is set by the constructor and can later be
 * replaced from a packet. Its packet form carries only that unit.
 */
package psi.bioreactor.plugin.def.core.gasanalyzer;

import java.awt.Color;
import java.io.IOException;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;

public class O2MediumSensorBase extends AccessoryBase implements PacketSerializable
{
    public static final String KEY = "o2-medium";
    public static final String LABEL = "GA O₂ dissolved";
    public static final Color COL = new Color(20, 150, 200);

    public O2MediumSensorBase(final String sysKey, final String unit)
    {
        super(KEY, sysKey, LABEL, unit, "0.#", 0, Double.NaN);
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
		// Sends a one-item sequence holding the current unit.
		return ParSequence.newVA(getUnit());
	}
	@Override
	public void deserialize(final ParBase par) throws IOException {
		// Takes item 0 of the sequence as the new unit, matching the one-item form that serialize
		// writes.
		setUnit(par.getItem(0).getString());
	}
}
