/*
 * Describes an "Ft" extra-sensor accessory for one light, keyed "ft-" plus the light name and
 * drawn in the light's colour. Its recording period starts at 300 seconds. It offers three phase
 * types: off, a fixed action period, and a script that returns the period.
 */
package psi.bioreactor.plugin.def.core.common.flm;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.Lights;
import psi.bioreactor.core.protocol.ActionPeriodPhase;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.ScriptActionPeriodPhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class FtBase extends AccessoryBase {

    public static final int DEFAULT_RECORDING_ACTION_PERIOD_SEC = 5 * 60; // 5min

    private Color color;

    public FtBase(String lightName, String sysKey) {
        super(getStaticKey(lightName), sysKey, "Ft " + lightName, "_flm", "0", 0, Double.NaN);
        color = Lights.getColor(lightName);
    }

    public Color getGraphColor() {
        return color;
    }

    @Override
    public int getGraphStyle() {
        // Adds bit 0x1000 to whatever style the base class returns.
        return super.getGraphStyle() | 0x1000;
    }

    @Override
    public EAccessoryType getType() {
        return EAccessoryType.EXTRA_SENSOR;
    }

    @Override
    public int getInitialRecordingActionPeriodSec() {
        return DEFAULT_RECORDING_ACTION_PERIOD_SEC;
    }

    @Override
    public AbstractPhase<?>[] supportedPhaseTypes() {
        // The action period starts at 300 s and is bounded by 20 s and 3600 * 240 = 864000 s. The
        // script text becomes "result = 300;".
        return new AbstractPhase<?>[]{
                new OffPhase(true),
                new ActionPeriodPhase(getInitialRecordingActionPeriodSec(), 20, 3600 * 240),
                new ScriptActionPeriodPhase("result = " + getInitialRecordingActionPeriodSec() + ";")
        };
    }

    public static String getStaticKey(String lightName) {
        return "ft-" + lightName;
    }
}
