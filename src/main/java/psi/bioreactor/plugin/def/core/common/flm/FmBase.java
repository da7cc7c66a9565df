/*
 * Describes a read-only "Fm" value accessory for one light. The key is "fm-" plus the light name,
 * the unit is "_flm", the format is "0" and the minimum is 0. The graph colour is a brighter
 * version of the light's colour. It offers no phase types.
 */
package psi.bioreactor.plugin.def.core.common.flm;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.Lights;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class FmBase extends AccessoryBase {
    private Color color;

    public FmBase(String lightName, String sysKey) {
        super(getStaticKey(lightName), sysKey, "Fm " + lightName, "_flm", "0", 0, Double.NaN);
        color = Lights.getColor(lightName).brighter();
    }

    public Color getGraphColor() {
        return color;
    }

    @Override
    public EAccessoryType getType() {
        return EAccessoryType.OTHER;
    }

    @Override
    public int getGraphStyle() {
        return 3;
    }

    @Override
    public AbstractPhase<?>[] supportedPhaseTypes() {
        return null;
    } // nothing supported

    /**
     * Static, so other code can build the key from a light name without an instance.
     */
    public static String getStaticKey(String lightName) {
        return "fm-" + lightName;
    }
}
