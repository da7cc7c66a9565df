/*
 * Regulates the gas mixer's total flow. Each doAction works out a target from the protocol, either
 * a percentage or a flow computed by the subsystem depending on the software flow mode. It stores
 * that target when it changes, and in percent mode asks the subsystem to reset the valves. After
 * every such cycle, a difference checker compares this regulator with the subsystem's flow sensor,
 * using a time threshold that the user can configure.
 */
package psi.bioreactor.plugin.def.server.gasmixer;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerConstants;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerFlowRegBase;
import psi.bioreactor.server.accessories.RegSensDiffChecker;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.Group;

public class GasMixerFlowReg
        extends ServerAccessoryBase<GasMixerFlowRegBase, GasMixerSubSystem>
{
    private RegSensDiffChecker diff;

    public GasMixerFlowReg(GasMixerSubSystem sys) {
        super(new GasMixerFlowRegBase(sys.getKey()), sys);
        // In absolute mode the accessory starts marked as controlled by "_abs-mode"; setMode
        // toggles the same flag later.
        if(sys.getSwFlowMode() == GasMixerConstants.MODE_ABS)
            setControlledBy("_abs-mode", true);

        ConfigSession cfg = ConfigSession.getInstance();
        // The time threshold comes from the device accessory property "diffTimeThreshold" and
        // defaults to 60 seconds when it is not set.
        int thTime = cfg.getDeviceAccessoryIntProperty(getDevice(), getKey(), "diffTimeThreshold", 60);
        diff = new RegSensDiffChecker(this, thTime, 0, true) {

            // The value threshold follows the subsystem's flow warning, read on every call, so a
            // changed warning level applies at once; a warning of 10 gives 0.1.
            public double getValuDiffThreshold() {
                return GasMixerFlowReg.this.getSubSystem().getFlowWarn() / 100d; //flow warning is a percentage
            }
        };
    }

    @Override
    public Boolean doAction(int upTimeSec) {
        boolean changed = false;
        Group group = getGroup();
        // Without a group the method returns null before any reset handling or sensor check takes
        // place.
        if(group == null)
            return null;

        boolean isPercentMode = getSubSystem().getSwFlowMode() == GasMixerConstants.MODE_PERC;
        double protoVal;
        if(isPercentMode)
        {
            ProtoConfig config = getProtoConfig();
            Number val = (Number) config.getValue();
            // A missing protocol value becomes NaN, which is then stored as 0 if it differs.
            protoVal = val == null ? Double.NaN : val.doubleValue();
        }
        else
            protoVal = getSubSystem().computeAbsTargetFlow();

        double myVal = getBase().getValue();
        // A pending reset forces the update even when the protocol value and the stored value
        // match to within precision 2.
        changed = !Value.valuesEqual(protoVal, myVal, 2)  || needReset();

        if(changed) {
            double oldVal = getValue();
            if(isPercentMode)
            {
                setValue(Double.isNaN(protoVal) ? 0 : protoVal);
                // In percent mode the subsystem is also asked to reset its valves after the total
                // flow changes.
                getSubSystem().needResetValves();
            }
            else
            {
                double sum = getSubSystem().computeAbsTargetFlow();
                setValue(sum);
            }            
            handleAccessoryChange(true, oldVal);
        }

        // The reset flag is cleared on every cycle that has a group, so a requested reset is acted
        // on only once.
        needReset(false);

        GasMixerFlowSens sens = getSubSystem().getFlowSensor();
        boolean wasOk = diff.isAccessoryOk(this);
        // The checker runs on every cycle, not only when the target changed, and it is given the
        // accessory's state from before the check.
        diff.checkAccessory(upTimeSec, sens, wasOk);

        return changed;
    }

    /**
     * Works like doAction's target choice, but it uses the running protocol config and falls back
     * to the computed absolute flow when that config is empty.
     */
    public void handleValueUpdate(int timeTenths) {
        ProtoConfig config = getRunningProtoConfig();
        double sum;
        if(getSubSystem().getSwFlowMode() == GasMixerConstants.MODE_PERC && !ProtoConfig.isEmpty(config))
            sum = config.getValue() == null ? Double.NaN : ((Number) config.getValue()).doubleValue();
        else
            sum = getSubSystem().computeAbsTargetFlow();
        setValue(sum);
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        // Device answers are not read here; the value comes from the protocol or the subsystem
        // instead.
        return true; 
    }

    public void setMode(int mode)
    {
        setControlledBy("_abs-mode", mode == GasMixerConstants.MODE_ABS, true);
    }

    @Override
    public AccessoryConfig buildUConfig() {
        // Exposes the difference time threshold to the user with a range of 1 to 36000 seconds.
        return super.buildUConfig()
                   .addUConfig("diffTimeThreshold", diff.getTimeThresholdSec(), 1, 36000, null, "In seconds");
    }

    @Override
    public void applyUConfig(AccessoryConfig accConfig) {
        super.applyUConfig(accConfig);
        Integer ivalue = (Integer) accConfig.getValue("diffTimeThreshold");
        // A missing entry keeps the current threshold.
        if(ivalue != null)
            diff.setTimeThresholdSec(ivalue);
    }
    
}
