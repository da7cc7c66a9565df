package psi.bioreactor.plugin.def.server.br.lights;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.plugin.def.core.common.lights.ActinicLightBase;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightCommon;

/**
 * Configures an external light from its settings answer, which carries a raw DAC value, a µE
 * value, an on flag and a connection state. Only state 2 counts as calibrated and uses µE. Every
 * other state shows the DAC value as a percentage.
 */
public class AdditionalLight extends ActinicLightCommon<AdditionalLightsSubSystem> {
    private static final int STATE_CALIBRATED = 2;

    private static final Logger logger = Logger.getLogger(AdditionalLight.class.getName());

    public AdditionalLight(String lightName, int channel, AdditionalLightsSubSystem sys) {
        super(new ActinicLightBase(lightName, sys.getKey(), buildExtName(lightName, sys),
                channel, 1000),
                sys);
    }

    @Override
    public void initializeSettings(Command answer) {
        double dacAbs = answer.getIntParam(0);
        int ueValue = answer.getIntParam(1);
        boolean isOn = answer.getBoolParam(2);
        int connState = answer.getIntParam(3);

        setOn(isOn);

        String oldUnit = getUnit();
        double oldMax = getMax();

        // Any connection state other than 2, including unknown ones, falls back to the percent
        // scale.
        boolean isPerc = connState != STATE_CALIBRATED;
        if (isPerc) {
            // With a DAC maximum of 1000, a raw value of 250 becomes 25 percent.
            double dacPerc = dacAbs * 100 / getBase().getDacMax();
            setIntensity(dacPerc);
            setMax(100);
            setUnit("%");
        } else {
            setIntensity(ueValue);
            // The calibrated maximum is NaN. Double.compare treats NaN as equal to NaN, so
            // repeated calibrated answers do not re-notify clients.
            setMax(Double.NaN);
            setUnit("\u00b5E");
        }

        if (Double.compare(oldMax, getMax()) != 0 || !oldUnit.equals(getUnit()))
            notifyAccChangedToClients();
    }

    @Override
    public void sendCalibAction(Object connId, ParBase value) {
        if (cmdIds.SET_LIGHT_DAC_PERC != null) {
            double dacPerc = value.getDouble() / (getBase().getDacMax() / 100.);
            getSubSystem().sendClientCommand(connId, cmdIds.SET_LIGHT_DAC_PERC,
                    getChannel(), dacPerc);
        }
        else
            throw new IllegalStateException("No such command SET_LIGHT_DAC_*");
    }
}
