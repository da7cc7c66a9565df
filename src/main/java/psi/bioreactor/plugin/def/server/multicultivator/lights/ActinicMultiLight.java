/*
 * Group actinic light that drives every light of its ActinicLightsSubSystem together. Setting a
 * protocol config marks each light as controlled by this key when the config is non-empty.
 * doAction works out the on state and intensity and, on a change, pushes the same config to each
 * light and runs its doActionWrapper. The on state lives in the nullable isOn field, and getValue
 * reports the base value only while isOn is true, otherwise NaN.
 */
package psi.bioreactor.plugin.def.server.multicultivator.lights;

import psi.bioreactor.core.accessories.Light;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.common.lights.ActinicLightBase;
import psi.bioreactor.plugin.def.server.common.lights.ActinicLightCommon;
import psi.bioreactor.server.accessories.ISuspendableAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class ActinicMultiLight extends ServerAccessoryBase<ActinicLightBase, ActinicLightsSubSystem> implements ISuspendableAccessory, Light {
    /**
     * null means unknown, which makes the next doAction count the on state as changed.
     */
    private Boolean isOn = null;

    public ActinicMultiLight(ActinicLightsSubSystem sys) {
        super(new ActinicLightBase("all", sys.getKey(),
                        "Actinic light ALL", 255, 1023), sys);
    }

    @Override
    public void setRunningProtoConfig(final ProtoConfig config, String controlledBy) {
        super.setRunningProtoConfig(config, controlledBy);

        boolean isEmpty = ProtoConfig.isEmpty(config);
        // An empty config resets intensity to -1 and isOn to null, so the next doAction counts as
        // a change.
        if (isEmpty) {
            getBase().setValue(-1);
            isOn = null;
        }

        for (ActinicLightCommon<?> al : getSubSystem().lights()) {
            al.setControlledBy(getKey(), !isEmpty, true);
        }
    }

    public Boolean doAction(int upTimeSec) {
        double oldIntensity = this.getBase().getValue();
        double newIntensity = oldIntensity;

        Boolean newIsOn = this.isOn;

        boolean intensityChanged = false;

        final ProtoConfig config = getProtoConfig();

        if (ProtoConfig.isOff(config)) {
            newIsOn = false;
            newIntensity = Double.NaN;
            intensityChanged = false;
        } else if (ProtoConfig.isOn(config)) {
            newIsOn = true;
            intensityChanged = false;
        } else if (config.getValue() instanceof Number) {
            newIsOn = true;
            newIntensity = ((Number) config.getValue()).doubleValue();
            intensityChanged = !Value.valuesEqual(newIntensity, oldIntensity, 0);
        }

        intensityChanged |= needReset();
        boolean onChanged = isOn == null || isOn.booleanValue() != newIsOn.booleanValue() || needReset();
        // The old isOn is used here. For example, isOn true, intensity 100 and config 200 give
        // onChanged false but intensityChanged true, so 200 is stored and passed on. Turning off
        // counts only through onChanged.
        boolean changed = onChanged || (isOn != null && isOn == true && intensityChanged);

        if (changed) {
            getBase().setValue(newIntensity);
            isOn = newIsOn;

            for (ActinicLightCommon<?> al : getSubSystem().lights()) {
                al.setRunningProtoConfig(config);
                al.doActionWrapper(upTimeSec);
            }
        }

        // Returns false regardless of whether the lights were updated.
        return false;
    }

    @Override
    public double getValue() {
        //we have a separate isOn state
        return isOn != null && isOn ? super.getValue() : Double.NaN;
    }

    public int getChannel() {
        return getBase().getChannel();
    }

    public String getLightName() {
        return getBase().getLightName();
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        return true;
    }
}
