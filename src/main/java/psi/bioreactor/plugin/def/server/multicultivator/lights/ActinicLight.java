/*
 * Drives one vessel's actinic light on the multicultivator. It loads the on state, intensity,
 * scale and unit from a settings reply, and queries the vessel's protocol state during
 * initialization. It sends a protocol stop before a reset or an on/off toggle, and it trims
 * calibration constants to at most three.
 */
package psi.bioreactor.plugin.def.server.multicultivator.lights;

import java.util.Arrays;

import psi.bioreactor.core.scripting.calibration.Calibrator;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.plugin.def.core.common.lights.ActinicLightBase;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightCommon;
import psi.bioreactor.server.live.DeviceSubSystem;

public class ActinicLight extends ActinicLightCommon<ActinicLightsSubSystem> {
    /**
     * Protocol state that means stopped; it is sent with command 1060, and the subsystem compares
     * replies against it.
     */
    final static int PROTO_STOPPED = 0;

    public ActinicLight(int vesselId, String lightName, ActinicLightsSubSystem sys) {
        super(new ActinicLightBase(lightName, sys.getKey(),
                        buildName("#" + lightName, sys), vesselId, 1023), sys);
    }

    @Override
    public void initializeSettings(Command answer) {
        this.setOn(answer.getBoolParam(0));

        double dacPerc = answer.getDoubleParam(1);
        double ueIntensity = answer.getDoubleParam(3);
        double ueMax = answer.getDoubleParam(4);

        String oldUnit = getUnit();
        double oldMax = getMax();

        // A non-positive maximum selects percent mode, which uses parameter 1 on a 0–100 scale;
        // otherwise parameter 3 is the intensity and parameter 4 the µE maximum.
        boolean isPerc = ueMax <= 0;
        if (isPerc) {
            this.setIntensity(dacPerc);
            setMax(100);
            setUnit("%");
        } else {
            super.getBase().setIntensity(ueIntensity);
            setMax(ueMax);
            setUnit("µE");
        }

        // Clients are told only when the scale or unit changed, for example when moving from %
        // with max 100 to µE with max 2000.
        if (Double.compare(oldMax, getMax()) != 0 || !oldUnit.equals(getUnit())) {
            notifyAccChangedToClients();
        }
    }

    @Override
    public void sendInitCommands(DeviceSubSystem sys) {
        sys.sendInitCommand((short) 1067, getChannel());
        super.sendInitCommands(sys);
    }

    @Override
    protected void applyAction(boolean changed, boolean intensityChanged, boolean onChanged, double newIntensity, boolean newIsOn) {
        if (needReset() || onChanged) {
            //stop the light only for resets or toggle
            sendIgnoredCommand((short) 1060, getChannel(), PROTO_STOPPED);
        }
        super.applyAction(changed, intensityChanged, onChanged, newIntensity, newIsOn);
    }

    @Override
    protected Calibrator createCalibrator(String calibType, double[] hwFuncConsts) {
        double[] c = hwFuncConsts;

        // With four constants only the first three are kept; three or fewer pass through
        // unchanged.
        if (hwFuncConsts.length > 3) {
            c = Arrays.copyOfRange(hwFuncConsts, 0, hwFuncConsts.length - 1);
        }

        return new Calibrator(getCalibFunction(calibType), c, true);
    }

}
