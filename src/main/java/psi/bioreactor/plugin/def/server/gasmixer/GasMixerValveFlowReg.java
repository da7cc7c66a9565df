/*
 * Controls the target flow of one gas mixer valve. doAction reads the protocol value and, in
 * percent mode, converts it to millilitres of the subsystem's target flow. It clamps the result to
 * the valve maximum, raises a warning while it is over the maximum or below the minimum threshold,
 * and sends command 0x03f5 with the target in litres when it differs from the stored value.
 * Answers to 0x03f2 and echoes of 0x03f5 set the displayed value. A difference checker then
 * compares the regulator with the matching valve flow sensor.
 */
package psi.bioreactor.plugin.def.server.gasmixer;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.IDeviceMessage;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerConstants;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerValveFlowRegBase;
import psi.bioreactor.plugin.def.core.gasmixer.GasType;
import psi.bioreactor.server.accessories.RegSensDiffChecker;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;

public class GasMixerValveFlowReg
        extends ServerAccessoryBase<GasMixerValveFlowRegBase, GasMixerSubSystem>
{
    /**
     * The two flags record whether a warning is currently raised for each condition, so that
     * incWarning and decWarning happen once per entry and exit.
     */
    private boolean overMax, underMin;

    private RegSensDiffChecker diff;

    public GasMixerValveFlowReg(int valveIdx, GasType gasType, double maxFlow, GasMixerSubSystem sys) {
        super(new GasMixerValveFlowRegBase(valveIdx, gasType, maxFlow, sys.getKey()), sys);

        ConfigSession cfg = ConfigSession.getInstance();
        int thTime = cfg.getDeviceAccessoryIntProperty(getDevice(), getKey(), "diffTimeThreshold", 60);
        diff = new RegSensDiffChecker(this, thTime, 0, true) {

            public double getValuDiffThreshold() {
                return GasMixerValveFlowReg.this.getSubSystem().getFlowWarn() / 100d; //flow warning is a percentage
            }
        };
    }

    /**
     * Converts a relative amount to millilitres of the total flow. For example, rel 30 with 100
     * parts and a total of 500 gives 150, while rel 120 is capped at 500; NaN input or a
     * non-positive total gives NaN.
     */
    private static double relToAbs(double rel, int relUnitParts, double totalMl)
    {
        if(Double.isNaN(rel) || totalMl <= 0)
            return Double.NaN;
        if(rel > relUnitParts)
            return totalMl;
        return totalMl*rel / relUnitParts;
    }

    @Override
    public Boolean doAction(int upTimeSec) {
        boolean changed = false;

        Number protoConfVal = (Number) getProtoConfigValue();
        double protoVal = protoConfVal == null ? Double.NaN : protoConfVal.doubleValue();
        double absVal;
        if(getMode() == GasMixerConstants.MODE_PERC)
        {
            double totalFlow = getSubSystem().getTargetFlow();
            absVal = relToAbs(protoVal, getGasType().getRelUnitParts(), totalFlow);
        }
        else
            absVal = protoVal;

        double absMax = getBase().getAbsMax();
        // Values over the maximum, at precision 2, are clamped to it. The under-minimum test below
        // therefore sees the clamped value.
        if(!Double.isNaN(absVal) &&
                    Value.valuesCompare(absVal, absMax, 2) > 0)
        {
            absVal = absMax;
            if(!overMax)
            {
                incWarning();
                overMax = true;
            }
        }
        else if(overMax)
        {
            decWarning();
            overMax = false;
        }
        // Zero or NaN targets are excluded, so a closed valve raises no under-minimum warning.
        if(!Double.isNaN(absVal) && absVal > 0 &&
                   Value.valuesCompare(absVal, GasMixerConstants.MIN_VALVE_THRESHOLD * absMax, 2) < 0) //below 2% of max
        {
            if(!underMin)
            {
                incWarning();
                underMin = true;
            }
        }
        else if(underMin)
        {
            decWarning();
            underMin = false;
        }
        
        double myVal = getBase().getValue();
        //if valve is closed (like in Experim stop) then will not know if prot value is NaN
        double protoValZ = Double.isNaN(protoVal) ? 0 : getMode() == GasMixerConstants.MODE_ABS ? absVal : protoVal;
        changed = !Value.valuesEqual(protoValZ, myVal, 2)  || needReset();
        if(changed) {
            // Any command sent clears the subsystem's valve-init flag.
            getSubSystem().setValveInit(false);
            if(Double.isNaN(absVal))
                absVal = 0;
            // The device takes litres; 150 ml is sent as 0.15 along with the valve index.
            double tgtL = absVal / 1000d;
            sendActionCommand((short)0x03f5, getBase().getValveIdx(),
                                             tgtL);
        }
        
        GasMixerValveFlowSens sens = getSubSystem().getValveFlowSensor(getValveIdx());
        boolean wasOk = diff.isAccessoryOk(this);
        diff.checkAccessory(upTimeSec, sens, wasOk);

        return changed;
    }

    public void initializeState(LiveExperimentSubSystem expSys)
    {
        overMax = false;
        underMin = false;
        // Clears both warning flags and the stored percentage before the base state is
        // initialised.
        lastPercFlow = Double.NaN;
        super.initializeState(expSys);
    }

    double lastPercFlow = Double.NaN;

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths)
    {
        short cmdId = ((Number)answer.getPeer().getId()).shortValue();
        switch(cmdId)
        {
            case (short) 0x03f2:
                // Both cases convert litres back to millilitres. For 0x03f5 the value is taken
                // from the command that was sent (the peer), not from the answer.
                setFlowValue(answer.getDoubleParam(1) * 1000);
                break;

            case (short) 0x03f5:
                IDeviceMessage cmd = answer.getPeer();
                setFlowValue(cmd.getDoubleParam(1) * 1000);
                break;

            default:

                break;
        } //switch
        return true;
    }

    private void setFlowValue(double valMl)
    {
        // In percent mode the displayed value stays relative: it is lastPercFlow when that is set,
        // otherwise the protocol value, and the device reading is not used.
        if(getMode() == GasMixerConstants.MODE_ABS)
            setValue(valMl);
        else
        {
            Number protoConfVal = (Number) getProtoConfigValue();
            double protoVal = protoConfVal == null ? Double.NaN : protoConfVal.doubleValue();
            setValue(Double.isNaN(lastPercFlow) ? protoVal : lastPercFlow);
        }
    }

    /** 0 - abs, 1 = percent of main **/
    public void setMode(int mode)
    {
        lastPercFlow = Double.NaN;
        // A mode change clears the value, because it was held in the old mode's units.
        if(mode != getMode())
            setValue(Double.NaN);
        getBase().setMode(mode);
    }

    int getMode()
    {
        return getBase().getMode();
    }

    public int getValveIdx() {
        return getBase().getValveIdx();
    }

    public GasType getGasType() {
        return getBase().getGasType();
    }
    public void setGasType(GasType gas)
    {
        getBase().setGasType(gas);
    }

    @Override
    public AccessoryConfig buildUConfig() {
        return super.buildUConfig()
                   .addUConfig("diffTimeThreshold", diff.getTimeThresholdSec(), 1, 36000, null, "In seconds");
    }

    @Override
    public void applyUConfig(AccessoryConfig accConfig) {
        super.applyUConfig(accConfig);
        Integer ivalue = (Integer) accConfig.getValue("diffTimeThreshold");
        if(ivalue != null)
            diff.setTimeThresholdSec(ivalue);
    }
}
