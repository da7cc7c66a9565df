/*
 * Client-side O2H2 sensor accessory that belongs to a ProbesSubSystem and builds its core
 * O2H2SensorBase from a mode and the group's key. createCalibration picks one of two calibration
 * classes by type string and sets its standards. Each class changes the calibration wizard's
 * steps. For the "temp" type, the flags passed to createWizardSteps are stored and later decide
 * whether finishAction runs the base finish or starts a separate experiment built from the
 * calibration context.
 */
package psi.bioreactor.plugin.def.client.br.probes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.client.experiment.ExperimentSubSystem;
import psi.bioreactor.client.gui.calibration.CalibrationWizardDialog;
import psi.bioreactor.client.gui.calibration.ICalibrationWizardStep;
import psi.bioreactor.client.gui.calibration.NotificationStepPanel;
import psi.bioreactor.client.gui.calibration.StartExperimentStepPanel;
import psi.bioreactor.client.gui.calibration.StartStepPanel;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.experiment.Experiment;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.plugin.def.core.common.probes.O2H2SensorBase;

public class O2H2Sensor extends ClientAccessoryBase<O2H2SensorBase, ProbesSubSystem> {

    public O2H2Sensor(int mode, ProbesSubSystem i_group) {
        super(new O2H2SensorBase(mode, i_group.getKey()), i_group);
    }

    public boolean canMeasureRaw() {
        return true;
    }

    /**
     * "std" gets standards {0, 20.9} and "temp" gets {20, 25, 30, 35}. Any other string throws
     * IllegalArgumentException, and a null type throws NullPointerException from the String
     * switch.
     */
    public ClientAccessoryCalibration createCalibration(String i_type) {
        switch (i_type) {
            case "std": {
                ClientAccessoryCalibration calib = new O2H2StdClientAccessoryCalibration(this, i_type);
                calib.setStandards(new double[]{0, 20.9});
                return calib;
            }
            case "temp": {
                ClientAccessoryCalibration calib = new O2H2TempClientAccessoryCalibration(this, i_type);
                calib.setStandards(new double[]{20, 25, 30, 35});
                return calib;
            }
            default:
                throw new IllegalArgumentException("Unsupported calibration type: " + i_type);
        }
    }

    /**
     * Access type NONE binds only explicitly annotated members. The empty constructor lets JAXB
     * instantiate the class.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement(name = "calibration")
    private static class O2H2StdClientAccessoryCalibration extends ClientAccessoryCalibration {

        public O2H2StdClientAccessoryCalibration() {

        }

        public O2H2StdClientAccessoryCalibration(ClientAccessoryBase<?, ?> i_acc, String i_type) {
            super(i_acc, i_type, Role.WRITER);
        }

        @Override
        public ICalibrationWizardStep[] createWizardSteps(CalibrationWizardDialog i_dialog, boolean i_readOnly, int i_flags) {
            ICalibrationWizardStep[] steps = super.createWizardSteps(i_dialog, i_readOnly, i_flags);
            // Only an editable wizard with flags 0 gets the extra step. For example, 3 base steps
            // give an array of 4, with the notification at index 0 and the base steps shifted to
            // indices 1 to 3.
            if (!i_readOnly
                    && i_flags == 0) {
                ICalibrationWizardStep[] newSteps = new ICalibrationWizardStep[steps.length + 1];
                newSteps[0] = new NotificationStepPanel("prerequisities", "Set the temperature", "Before the calibration can be started, the temperature in the vessel must be at the experimental temperature or at 25°C for experiments with mutable temperature. Now set the target temperature to given level and wait until the temperature is equilibrated. Then continue to the next step.");
                for (int i = 0; i < steps.length; ++i) {
                    newSteps[i + 1] = steps[i];
                }
                return newSteps;
            }
            return steps;
        }

    }

    @XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement(name = "calibration")
    private static class O2H2TempClientAccessoryCalibration extends ClientAccessoryCalibration {

        /**
         * Holds the flags from the latest createWizardSteps call and defaults to 0, so
         * finishAction acts on whichever wizard was built last.
         */
        private int calType;

        public O2H2TempClientAccessoryCalibration() {

        }

        public O2H2TempClientAccessoryCalibration(ClientAccessoryBase<?, ?> i_acc, String i_type) {
            super(i_acc, i_type, Role.WRITER);
        }

        @Override
        public ICalibrationWizardStep[] createWizardSteps(CalibrationWizardDialog i_dialog, boolean i_readOnly, int i_flags) {
            calType = i_flags;
            // In this case the base steps are not used at all. The wizard runs these four steps in
            // the fixed order: notification, start, configuration, experiment start.
            if (!i_readOnly
                    && i_flags == 0) {
                ICalibrationWizardStep concentration = new NotificationStepPanel("prerequisities", "Prerequisities",
                        "It is necessary to perform standard O2 calibration at 25°C, before starting the temperature calibration itself. Before the temperature calibration can be started, the O2 concentration in the vessel must be 20.9%. Ensure that it is at 20.9% by bubbling with fresh air and then continue to the next step."
                );
                ICalibrationWizardStep start = new StartStepPanel(this, i_readOnly, i_dialog);
                ICalibrationWizardStep config = new O2TempConfigStepPanel(this, i_readOnly, i_dialog);
                ICalibrationWizardStep exp = new StartExperimentStepPanel(this, i_readOnly, i_dialog);
                return new ICalibrationWizardStep[]{concentration, start, config, exp};
            }

            return super.createWizardSteps(i_dialog, i_readOnly, i_flags);
        }

        @Override
        public void finishAction() {
            // Any nonzero flag value keeps the base finishing behaviour.
            if (calType != 0) {
                super.finishAction();
                return;
            }

            // start separate experiment for the O2 temperature calibration
            PropertyMap contextP = context();
            // Both casts throw ClassCastException if the context holds other types under these
            // keys. A missing experiment fails with NullPointerException at the next line.
            Protocol protocol = (Protocol) contextP.get("protocol");
            Experiment experiment = (Experiment) contextP.get("experiment");
            // The experiment receives a copy of the accessory group's info before it is started.
            experiment.groupInfo.copyFrom(getAccessory().getGroup().getInfo());

            // Clearing happens after both values are held in locals, so the start call below still
            // has them even though the context is now empty.
            contextP.clear();

            ExperimentSubSystem expSys = this.getAccessory().getGroup().getExperimentSys();
            expSys.startExperiment(experiment, protocol);

        }
    }

}
