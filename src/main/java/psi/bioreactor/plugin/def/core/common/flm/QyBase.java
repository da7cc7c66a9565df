/*
 * Describes a "QY" extra-sensor accessory for one light, keyed "qy-" plus the light name. It uses
 * unit "_flm_qy", format "0.###", minimum 0 and a darker version of the light's colour. Recording
 * starts at one-hour periods. The smallest allowed period comes from the caller.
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

public class QyBase extends AccessoryBase {

    public static final int DEFAULT_RECORDING_ACTION_PERIOD_SEC = 60 * 60; // 1 hour

    private Color color;
    /**
     * Lower bound passed to the ActionPeriodPhase in supportedPhaseTypes.
     */
    private int minPeriodSec;

    public QyBase(String lightName, int minPeriodSec, String sysKey) {
        super(getStaticKey(lightName), sysKey, "QY " + lightName, "_flm_qy", "0.###", 0, Double.NaN);
        color = Lights.getColor(lightName).darker();
        this.minPeriodSec = minPeriodSec;
    }

    public Color getGraphColor() {
        return color;
    }

    @Override
    public int getGraphStyle() {
        return 4099;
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
        return new AbstractPhase<?>[]{
                new OffPhase(true),
                new ActionPeriodPhase(getInitialRecordingActionPeriodSec(), minPeriodSec, 3600 * 24),
                new ScriptActionPeriodPhase("result = " + getInitialRecordingActionPeriodSec() + ";")
        };
    }

    public static String getStaticKey(String lightName) {
        return "qy-" + lightName;
    }

    public int getMinPeriodSec() {
        return minPeriodSec;
    }
}
