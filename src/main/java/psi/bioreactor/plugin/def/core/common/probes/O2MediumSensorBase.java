/*
 * Describes a dissolved O₂ sensor accessory whose unit is chosen by the caller and travels in its
 * packet form. A deserialized instance therefore takes its unit from the sender. The packet is a
 * one-item sequence holding only that unit.
 */
package psi.bioreactor.plugin.def.core.common.probes;

import java.awt.Color;
import java.io.IOException;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;

/**
 * Dissolved O₂ sensor.
 */
public class O2MediumSensorBase extends AccessoryBase implements PacketSerializable {
    public static final String KEY = "o2-medium";
    public static final String DEFAULT_LABEL = "O₂ dissolved";
    public static final Color COL = new Color(20, 150, 200);


    /**
     * The key is passed in rather than taken from KEY, so KEY is only one possible key for this
     * class.
     */
    public O2MediumSensorBase(String key, String sysKey, String label, String unit) {
        super(key, sysKey, label, unit, "0.#", 0, Double.NaN);
    }

    @Override
    public EAccessoryType getType() {
        return EAccessoryType.SENSOR;
    }

    @Override
    public Color getGraphColor() {
        return COL;
    }


// ---------------------------------------------------
    // Serialization
    // ---------------------------------------------------

    @Override
    public ParBase serialize() {
        // Only the unit is sent; error text and calibration ids are not part of this packet.
        return ParSequence.newVA(new Object[]{getUnit()});
    }

    @Override
    public void deserialize(ParBase o) throws IOException {
        // Item 0 is read directly, so the packet must hold at least one item carrying the unit
        // string.
        setUnit(o.getItem(0).getString());
    }
}
