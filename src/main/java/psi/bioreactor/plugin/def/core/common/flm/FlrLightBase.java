/*
 * Models a named light accessory with an optional channel and a graph colour that Lights derives
 * from its name. The constructor builds the accessory key by joining a subclass prefix to the
 * light name. serialize and deserialize use the same three keys ("name", "fmt", "value") to carry
 * the name, format string and scalar. Subclasses supply the phase types; the accessory type is
 * always REGULATOR.
 */
package psi.bioreactor.plugin.def.core.common.flm;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.Light;
import psi.bioreactor.core.accessories.Lights;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public abstract class FlrLightBase extends AccessoryBase implements Light, PacketSerializable {

    protected String lightName;
    protected int channel;
    protected Color color;

    public FlrLightBase(String prefix, String lightName, String sysKey, String label) {
        // Short form: channel -1 and no unit.
        this(prefix, lightName, sysKey, label, -1, null);
    }

    public FlrLightBase(String prefix, String lightName, String sysKey, String label, int channel, String unit) {
        // The key is prefix plus name, e.g. "light-" + "a" gives "light-a"; min and max start as
        // NaN until initialize sets them.
        super(prefix + lightName, sysKey, label, unit, "0.#", Double.NaN, Double.NaN);
        this.channel = channel;
        this.lightName = lightName;

        color = Lights.getColor(lightName);
    }

    public int getChannel() {
        return channel;
    }

    public void initialize(double curr, double min, double max) {
        setValue(curr);
        setMin(min);
        setMax(max);
    }

    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        bld.put("name", lightName);
        bld.put("fmt", getFmtString());
        bld.put("value", getScalar());
        return bld.getMap();
    }

    public void deserialize(ParBase info) {
        // All three keys must be present. The colour keeps the value computed from the name at
        // construction.
        lightName = info.get("name").getString();
        setFmtString(info.get("fmt").getString());
        getScalar().deserialize(info.get("value"));
    }

    public EAccessoryType getType() {
        return EAccessoryType.REGULATOR;
    }

    abstract public AbstractPhase<?>[] supportedPhaseTypes();

    public String getLightName() { return lightName; }

    public Color getGraphColor() { return color; }
}
