/*
 * A client-side actinic light accessory that wraps an ActinicLightBase and takes its channel and
 * light name from it. When the reading is raw and error-free, the value, min and max texts are
 * shown as percentages of the base's DAC maximum; otherwise the inherited texts are used.
 * Calibration is offered only if the owning subsystem allows it. The calibration wizard gets an
 * extra step whose choice is sent to the device, and a successful run stores the calibrated
 * maximum back into the base.
 */
package psi.bioreactor.plugin.def.client.common.lights;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.client.gui.calibration.CalibrationWizardDialog;
import psi.bioreactor.client.gui.calibration.ContextStepPanel;
import psi.bioreactor.client.gui.calibration.ICalibrationWizardStep;
import psi.bioreactor.core.accessories.Light;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.config.UserConfig;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.plugin.def.core.common.lights.ActinicLightBase;

public class ActinicLightCommon extends ClientAccessoryBase<ActinicLightBase, ActinicLightsSubSystemCommon> implements Light {
    /**
     * The accessory name is the base-built name followed by the subsystem's accessory name suffix.
     */
    public static String buildName(String lightName, ActinicLightsSubSystemCommon sys) {
        return ActinicLightBase.buildName(lightName) + sys.getAccessoryNameSuffix();
    }

    public static String buildExtName(String lightName, ActinicLightsSubSystemCommon sys) {
        return ActinicLightBase.buildExtName(lightName) + sys.getAccessoryNameSuffix();
    }

    public ActinicLightCommon(ActinicLightBase base, ActinicLightsSubSystemCommon sys) {
        super(base, sys);
    }

    @Override
    public int getChannel() {
        return getBase().getChannel();
    }

    @Override
    public String getLightName() {
        return getBase().getLightName();
    }

    @Override
    public String getValueText() {
        // Raw values are scaled against the base's DAC maximum. For example, a value of 1000 with
        // a DAC maximum of 4000 is formatted as 25.
        if (isRawMeasure() && !hasError()) {
            MyDecimalFormatter fmtx = createNumFormatter();
            return getValueText(100.0 * getValue() / getBase().getDacMax(), fmtx, "off");
        }
        return super.getValueText();
    }

    @Override
    public String getMinText() {
        // In raw mode the limits are fixed at 0 and 100, which matches the percentage scale used
        // for the value.
        if (isRawMeasure() && !hasError()) {
            MyDecimalFormatter fmtx = createNumFormatter();
            return getValueText(0, fmtx, "N/A");
        }
        return super.getMinText();
    }

    @Override
    public String getMaxText() {
        if (isRawMeasure() && !hasError()) {
            MyDecimalFormatter fmtx = createNumFormatter();
            return getValueText(100.0, fmtx, "N/A");
        }
        return super.getMaxText();
    }

    @Override
    public ClientAccessoryCalibration createCalibration(String calibType) {
        // canCalibrate comes from the subsystem's settings reply, so this returns null until
        // settings allowing calibration have been handled.
        if (!getSubSystem().canCalibrate())
            return null;
        ClientAccessoryCalibration calib = new LightClientAccessoryCalibration(this, calibType, getName());
        // DAC entry covers 0 up to the base's maximum and is entered in percent, which keeps it
        // consistent with the raw display.
        calib.setDacRange(0, getBase().getDacMax());
        calib.enterDacInPercents(true);
        return calib;
    }

    /**
     * With access type NONE, JAXB binds only explicitly annotated members, and the no-argument
     * constructor is what JAXB uses when unmarshalling.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement(name = "calibration")
    private static class LightClientAccessoryCalibration extends ClientAccessoryCalibration {
        public LightClientAccessoryCalibration() {
        }

        public LightClientAccessoryCalibration(ClientAccessoryBase<?, ?> acc, String calibType, String calibName) {
            // Passes Role.ADMIN, where OdSensor's calibration passes Role.WRITER.
            super(acc, calibType, Role.ADMIN, calibName);
        }

        @Override
        public ICalibrationWizardStep[] createWizardSteps(CalibrationWizardDialog dlg, boolean readOnly, int type) {
            ICalibrationWizardStep[] steps = super.createWizardSteps(dlg, readOnly, type);
            // Only editable wizards of type 0 get the extra step, inserted at index 1. The parent
            // must return at least one step. Example: parent steps s0, s1, s2 become s0, light-off
            // step, s1, s2.
            if (!readOnly && type == 0) {
                String defKey = "calibTurnLightsOff";
                ICalibrationWizardStep[] newSteps = new ICalibrationWizardStep[steps.length + 1];
                newSteps[0] = steps[0];
                // extra step asking whether the other lights are switched off during calibration
                UserConfig<?>[] defs = new UserConfig<?>[]{
                        new UserConfig<>(defKey, true, null, null, "Turn off other lights", "Turn off all other lights during calibration to avoid influence.")
                };
                newSteps[1] = new ContextStepPanel(this, readOnly, dlg, defs) {
                    @Override
                    public void saveToModel() {
                        // The parent saves first, so the context holds the user's choice before it
                        // is read and sent as "set-calib-off-lights". Nothing is sent when the
                        // calibration has no accessory, as with the no-argument instance.
                        super.saveToModel();
                        if (LightClientAccessoryCalibration.this.acc != null) {
                            LightClientAccessoryCalibration.this.acc.getSubSystem().sendPacketC("set-calib-off-lights",
                                    calib.context().getBool(defKey));
                        }
                    }
                };
                for (int i = 1; i < steps.length; i++) {
                    newSteps[i + 1] = steps[i];
                }
                return newSteps;
            } else {
                return steps;
            }
        }

        @Override
        public void calibrationFinished(boolean status) {
            // A failed calibration leaves the base unchanged. On success, the maximum DAC is
            // converted through the calibration and stored as the base's maximum.
            if (status) {
                double max = calibrateRawValue(getMaxDac());
                getAccessory().getBase().setMax(max);
            }
        }
    }
}
