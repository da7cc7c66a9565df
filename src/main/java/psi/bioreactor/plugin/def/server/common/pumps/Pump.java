/*
 * Base for a pump accessory that turns the protocol configuration into a target on state, flow and
 * rotation each cycle and hands the result, with change flags, to a subclass through
 * evaluateAction. Flow and rotation saved in the device accessory config are loaded at
 * construction. A NaN flow or zero rotation means nothing was saved, and initialize then fills it
 * from the device-reported value. initialize also creates the valves when the pump reports having
 * them, reusing existing valve objects across calls.
 */
package psi.bioreactor.plugin.def.server.common.pumps;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.common.pumps.PumpBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.DeviceSubSystem;

public abstract class Pump<U extends DeviceSubSystem> extends ServerAccessoryBase<PumpBase, U> {

    protected int savedRotation;
    protected double savedFlow;
    protected PumpValve valves[];

    public Pump(int pumpIdx, String name, String medium, U sys) {
        super(new PumpBase(pumpIdx, sys.getKey(), name, medium), sys);
        ConfigSession cfg = ConfigSession.getInstance();
        // NaN flow and 0 rotation are the "not saved" markers checked in doAction and initialize.
        savedFlow = cfg.getDeviceAccessoryDoubleProperty(getDevice(), getKey(), "flow", Double.NaN);
        savedRotation = cfg.getDeviceAccessoryIntProperty(getDevice(), getKey(), "rotation", 0);
    }

    @Override
    public Boolean doAction(int upTimeSec) {
        double oldIntensity = getFlow();
        double newIntensity = oldIntensity;
        boolean oldIsOn = getBase().isOn();
        boolean newIsOn = oldIsOn;
        boolean intensityChanged = false;
        int oldRotation = getRotation();
        int newRotation = oldRotation;
        boolean rotationChanged = false;
        ProtoConfig config = getProtoConfig();

        // Off sets the intensity to NaN and reports no intensity change, so only the on-state
        // change matters.
        if (ProtoConfig.isOff(config)) {
            newIsOn = false;
            newIntensity = Double.NaN;
            intensityChanged = false;
        } else if (ProtoConfig.isOn(config)) {
            if (!Double.isNaN(savedFlow)) {
                newIntensity = savedFlow;
            }
            intensityChanged = !Value.valuesEqual(newIntensity, oldIntensity, 0);
            newIsOn = newIntensity > 0;
        } else if (config.getValue() instanceof Number) {
            newIsOn = true;
            newIntensity = ((Number) config.getValue()).doubleValue();
            if (Double.isNaN(newIntensity)) {
                newIsOn = false;
            } else {
                intensityChanged = !Value.valuesEqual(newIntensity, oldIntensity, 0);
            }
        }
        // A saved rotation overrides the current one in every mode.
        if (savedRotation != 0) {
            newRotation = savedRotation;
        }
        rotationChanged = newRotation != oldRotation;
        // force the change if requested
        intensityChanged |= needReset();
        rotationChanged |= needReset();

        boolean onChanged = (oldIsOn != newIsOn) || needReset();

        evaluateAction(newIntensity, newIsOn, newRotation, intensityChanged, rotationChanged, onChanged);

        // Changes made while the pump was and stays off are not reported: only an on/off change,
        // or an intensity or rotation change while it was on, returns true.
        return onChanged || (oldIsOn && (intensityChanged || rotationChanged));
    }

    protected abstract void evaluateAction(double intensity, boolean isOn, int rotation,
            boolean intensityChanged, boolean rotationChanged, boolean onChanged);

    public abstract void setPumpFlow(double flowVal);

    public abstract void setPumpRotation(int rotRate);

    /**
     * Values saved in the config take precedence, and device values fill only the unsaved ones.
     */
    public void initialize(double flow, double min, double max, boolean isOnVal, int rotatesVal, int valvesMaskVal, String[] valvesMedium) {
        getBase().initialize(flow, min, max, isOnVal, rotatesVal, valvesMaskVal, valvesMedium);
        if (Double.isNaN(savedFlow)) {
            savedFlow = flow;
        }
        if (savedRotation == 0) {
            savedRotation = rotatesVal;
        }
        createValves();
    }

    public PumpValve[] valves() {
        return valves;
    }

    protected abstract PumpValve createValve(int pumpValveIdx);

    protected void createValves() {
        boolean hasValves = getBase().hasValves;
        if (hasValves) {
            // Existing valves are kept and flagged for reset rather than recreated, so their
            // objects survive reinitialization.
            if (valves == null) {
                valves = new PumpValve[PumpBase.VALVES_COUNT];
            }
            for (int n = 0; n < PumpBase.VALVES_COUNT; n++) {
                if (valves[n] == null) {
                    valves[n] = createValve(n);
                } else {
                    valves[n].needReset(true);
                }
            }
        }
    }

    public void removeValves() {
        valves = null;
    }

    public int getPumpIdx() {
        return getBase().getPumpIdx();
    }

    public int getRotation() {
        return getBase().getRotation();
    }

    public double getFlow() {
        return getBase().getFlow();
    }

    protected void setFlow(double flowVal) {
        getBase().setFlow(flowVal);
    }
}
