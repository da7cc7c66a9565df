/*
 * Reactor actinic light on one channel of a light subsystem. Settings from a device answer switch
 * it on or off, then pick a percent scale or a µE scale, and notify clients only when the range or
 * the unit changes.
 */
package psi.bioreactor.plugin.def.server.brlight;

import java.util.logging.Logger;

import psi.bioreactor.message.command.Command;
import psi.bioreactor.plugin.def.core.common.lights.ActinicLightBase;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightCommon;

/**
 * @brief Световой прибор в реакторе как регулятор
 */
public class BrLight extends ActinicLightCommon<BrLightsSubSystem> {

    private static final Logger logger = Logger.getLogger(BrLight.class.getName());

    public BrLight(String lightName,  int channel, BrLightsSubSystem sys) {
        super(new ActinicLightBase(lightName, sys.getKey(), buildName(lightName, sys), channel, 1000), sys);
    }

    @Override
    public void initializeSettings(Command answer) {
        getBase().setOn(answer.getBoolParam(0));
        int dacAbs = answer.getIntParam(1);

        double ueValue = answer.getDoubleParam(3);
        double ueMax = answer.getDoubleParam(4);

        // The old unit and max are captured before the setters run, so the check at the end can
        // compare old and new values.
        final String oldUnit = getUnit();
        final double oldMax = getMax();

        // A non-positive µE maximum selects percent mode. For example, dacAbs 500 with a DAC
        // maximum of 1000 gives 500 / 10 = 50%.
        boolean isPerc = ueMax <= 0d;
        if(isPerc) {
            double dacPerc = dacAbs / (getBase().getDacMax() / 100d);
            setMax(100d);
            setIntensity(dacPerc);
            setUnit("%");
        }
        else {
            setMax(ueMax);
            setIntensity(ueValue);
            setUnit("\u00B5E");
        }
        // notify clients when the range or the unit has changed
        if(Double.compare(oldMax, getMax()) != 0 || !oldUnit.equals(getUnit())) {
            this.notifyAccChangedToClients();
        }
    }
}
