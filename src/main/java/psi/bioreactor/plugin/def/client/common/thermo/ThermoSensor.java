/*
 * Client-side thermometer accessory that builds a ThermoSensorBase keyed by its subsystem, with an
 * optional label, and lets callers set the min/max range on that base.
 */
package psi.bioreactor.plugin.def.client.common.thermo;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.plugin.def.core.common.thermo.ThermoSensorBase;

public class ThermoSensor
        extends ClientAccessoryBase<ThermoSensorBase, DeviceSubSystem> {

    public ThermoSensor(DeviceSubSystem sys) {
        super(new ThermoSensorBase(sys.getKey()), sys);
    }

    public ThermoSensor(DeviceSubSystem sys, String label) {
        super(new ThermoSensorBase(sys.getKey(), label), sys);
    }

    /**
     * Writes both bounds onto the object from getBase(), min first and then max, and passes them
     * on exactly as given.
     */
    public void initializeRange(double min, double max) {
        getBase().setMin(min);
        getBase().setMax(max);
    }

}
