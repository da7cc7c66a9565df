/*
 * An OD sensor accessory for one wavelength. Its base is built from the wavelength and the
 * subsystem key, optionally with a label and black color. Only the "std" calibration type is
 * supported; it uses Role.WRITER and the name "OD Sensors", and any other type throws
 * IllegalArgumentException.
 */
package psi.bioreactor.plugin.def.client.common.od;

import java.awt.Color;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.plugin.def.core.common.probes.OdSensorBase;

public class OdSensor extends ClientAccessoryBase<OdSensorBase, OdSensorsSubSystem> {
    public OdSensor(int odWave, OdSensorsSubSystem sys, String label) {
        super(new OdSensorBase(odWave, sys.getKey(), label, Color.BLACK), sys);
    }

    public OdSensor(int odWave, OdSensorsSubSystem sys) {
        super(new OdSensorBase(odWave, sys.getKey()), sys);
    }

    @Override
    public ClientAccessoryCalibration createCalibration(String calibType) {
        switch (calibType) {
            case "std":
                return new ClientAccessoryCalibration(this, calibType, Role.WRITER, "OD Sensors");
            default:
                throw new IllegalArgumentException("Unsupported calibration type: " + calibType);
        }
    }
}
