/*
 * Represents a fluorometer saturation light as a server accessory bound to one measuring light and
 * one channel. doAction takes the target saturation from the running protocol value, sends a set
 * command only when it differs from what the subsystem reports for the device, and raises an
 * accessory change when it differs from the stored value. handleValueChanged later stores the
 * confirmed value from either a get answer or an echoed set command. The measuring light's channel
 * travels in the command context so that answers raised for a different measuring light are
 * skipped.
 */
package psi.bioreactor.plugin.def.server.common.flm;

import psi.bioreactor.core.accessories.Light;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.IDeviceMessage;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.plugin.def.core.common.flm.SaturationLightBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class SaturationLight
        extends ServerAccessoryBase<SaturationLightBase,FlmSubSystemCommon>
        implements Light {
    
    /**
     * Context key under which doAction records the measuring light's channel, read back in
     * handleValueChanged.
     */
    final static String CTX_MEASURING_CHANNEL = "_measuring_ch";

    private FlmCmdIds cmdIds;
    private MeasuringLight ml;
    
    public SaturationLight(String lightName, MeasuringLight ml,
                           int channel, String unit, FlmCmdIds cmdIds,
                           FlmSubSystemCommon sys) {
        super(new SaturationLightBase(
                        lightName, ml.getBase(), sys.getKey(), channel, unit), sys);
        this.cmdIds = cmdIds;
        this.ml = ml;
        setRunningProtoConfig(ProtoConfig.OFF);
    }

    public int getChannel() {
        return getBase().getChannel();
    }
    
    public String getLightName() {
        return getBase().getLightName();
    }
    
    public void initialize(double curr, double min, double max) {
        getBase().initialize(curr, min, max);
        notifyAccChangedToClients();
    }

    public Boolean doAction(int upTimeSec) {
        ProtoConfig config = getProtoConfig();
        double oldSaturation = getValue();
        double newSaturation = oldSaturation;

        if (config.getValue() instanceof Number[] ) {
            Number[] vals = (Number[]) config.getValue();
            // Slot 0 of the protocol array is skipped, so channel 0 reads vals[1], channel 1 reads
            // vals[2], and so on.
            newSaturation = vals[1 + getChannel()].doubleValue();
        }
        
        double deviceSaturation = getSubSystem().getDeviceSaturation(getChannel());
        boolean deviceSatChanged = !Value.valuesEqual(newSaturation, deviceSaturation, getPrecision());
        if (deviceSatChanged) {
            PropertyMap ctx = new PropertyMap();
            ctx.put(CTX_MEASURING_CHANNEL, ml.getChannel());
            sendActionCommandCtx(cmdIds.SET_FLM_SATURATION, ctx, getChannel(), newSaturation);
        }
        // Change is judged against the stored value, not the device value, so a resend alone does
        // not count as a change.
        boolean changed = !Value.valuesEqual(newSaturation, oldSaturation, getPrecision());
        if (changed) {
            handleAccessoryChange(true, oldSaturation);
        }
        return changed;
    }

    /**
     * Precision passed to Value.valuesEqual: 1 when the unit is exactly "%", otherwise 0.
     */
    int getPrecision() {
        if ("%".equals(getUnit())) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer,
                                      int timeTenths) {
        IDeviceMessage cmd = answer.getPeer();
        PropertyMap ctx = cmd.context();
        int measuringCh = ctx.getInt(CTX_MEASURING_CHANNEL, -1);
        // A negative result means the command carried no measuring channel and is handled; a
        // mismatching channel is acknowledged without updating the value.
        if (measuringCh >= 0 && measuringCh != ml.getChannel()) {
            return true;
        }
        double val = Double.NaN;
        if (cmdIds.GET_FLM_SATURATION.shortValue() == ((Short) cmd.getId()).shortValue()) {
            val = answer.getIntParam(0);
            setValue(val);
        } else if (cmdIds.SET_FLM_SATURATION.shortValue() == ((Short) cmd.getId()).shortValue()) {
            // For a set command the stored value comes from the command's own parameter 1, the
            // saturation after the channel, not from the answer.
            val = cmd.getIntParam(1);
            setValue(val);
        }
        return true;
    }
}
