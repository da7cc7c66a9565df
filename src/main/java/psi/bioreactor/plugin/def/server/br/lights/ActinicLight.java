/*
 * Configures an actinic light from its settings answer, which carries intensity, maximum and on
 * state. A non-positive maximum puts the light on a percent scale, and clients are notified only
 * when the scale changes.
 */
package psi.bioreactor.plugin.def.server.br.lights;

import psi.bioreactor.message.command.Command;
import psi.bioreactor.plugin.def.core.common.lights.ActinicLightBase;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightCommon;

public class ActinicLight extends ActinicLightCommon<ActinicLightsSubSystem> {
    public ActinicLight(String lightName, int channel, ActinicLightsSubSystem sys) {
        super(new ActinicLightBase(lightName, sys.getKey(), buildName(lightName, sys),
                channel, 1023),
                sys);
    }

    @Override
    public void initializeSettings(Command answer) {
        double ueIntensity = answer.getDoubleParam(0);
        double ueMax = answer.getDoubleParam(1);
        setOn(answer.getBoolParam(2));

        String oldUnit = getUnit();
        double oldMax = getMax();

        // Uncalibrated case. A maximum of 0 gives max 100, unit "%" and intensity forced to 0. A
        // maximum of 1500 gives max 1500 in µE with the reported intensity.
        boolean isPerc = ueMax <= 0;
        if (isPerc) {
            setMax(100);
            setIntensity(0);
            setUnit("%");
        } else {
            setMax(ueMax);
            setIntensity(ueIntensity);
            setUnit("\u00b5E");
        }

        // Only a change of maximum or unit triggers the notification. Intensity or on-state
        // changes alone do not.
        if (Double.compare(oldMax, getMax()) != 0 || !oldUnit.equals(getUnit()))
            notifyAccChangedToClients();
    }
}
