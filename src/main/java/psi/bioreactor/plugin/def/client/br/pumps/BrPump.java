/*
 * Defines one BR pump on the client side and how it is calibrated. The constructor builds a
 * PumpBase labelled "BR-Pump #" plus the id, keyed to the owning subsystem. createCalibration
 * accepts only the "std" type. It returns a nested calibration seeded with one point, and that
 * calibration decides which wizard panels the calibration dialog shows for each type code.
 */
package psi.bioreactor.plugin.def.client.br.pumps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.client.gui.calibration.CalibrationWizardDialog;
import psi.bioreactor.client.gui.calibration.ICalibrationWizardStep;
import psi.bioreactor.client.gui.calibration.NotificationStepPanel;
import psi.bioreactor.client.gui.calibration.StartStepPanel;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.plugin.def.client.common.pumps.Pump;
import psi.bioreactor.plugin.def.client.common.pumps.PumpStepPanel;
import psi.bioreactor.plugin.def.client.common.pumps.PumpsSubSystem;
import psi.bioreactor.plugin.def.core.common.pumps.PumpBase;

/**
 * A BR pump.
 */
public class BrPump extends Pump {
    public BrPump(int id, PumpsSubSystem sys) {
        // The label is built from the id, so a pump created with id 3 is shown as "BR-Pump #3".
        super(new PumpBase(id, sys.getKey(), "BR-Pump #" + id, null), sys);
    }

    @Override
    public ClientAccessoryCalibration createCalibration(String calibType) {
        // Any type other than "std" is rejected with IllegalArgumentException rather than
        // returning null.
        switch (calibType) {
            case "std":
                PumpClientAccessoryCalibration calib = new PumpClientAccessoryCalibration(this, calibType);
                // Seeds the new calibration with a single point pairing 100.0 with the value
                // returned by getMax().
                calib.addPoint(100.0, getMax());
                return calib;

            default:
                throw new IllegalArgumentException("Unsupported calibration type: " + calibType);
        }
    }

    /**
     * With XmlAccessType.NONE only annotated members are bound by JAXB, and this subclass
     * annotates none of its own.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement(name = "calibration")
    private static class PumpClientAccessoryCalibration extends ClientAccessoryCalibration {
        /**
         * JAXB needs a no-argument constructor to create the instance when reading a calibration
         * element.
         */
        public PumpClientAccessoryCalibration() {}

        public PumpClientAccessoryCalibration(ClientAccessoryBase<?, ?> acc, String calibType) {
            super(acc, calibType, Role.ADMIN);
        }

        @Override
        public ICalibrationWizardStep[] createWizardSteps(CalibrationWizardDialog dlg, boolean readOnly, int type) {
            // Type 1 shows only a warning step, so calibrating by constants ends there.
            if (type == 1) {
                NotificationStepPanel notif = new NotificationStepPanel("warn", "Warning",
                    "Calibration by constants is not supported.");
                return new ICalibrationWizardStep[] {notif};
            } else if (type == 0) {
                // Type 0 runs a start step followed by a pump step, both sharing this calibration,
                // the dialog and the read-only flag.
                StartStepPanel start = new StartStepPanel(this, readOnly, dlg);
                PumpStepPanel pump = new PumpStepPanel(this, readOnly, dlg);
                return new ICalibrationWizardStep[] {start, pump};
            } else {
                return super.createWizardSteps(dlg, readOnly, type);
            }
        }
    }
}
