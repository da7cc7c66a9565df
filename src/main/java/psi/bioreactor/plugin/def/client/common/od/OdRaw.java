/*
 * Derives a raw accessory from an OD sensor. Its key is the sensor key plus the suffix and its
 * name is the sensor name with the suffix appended. It shares the sensor's color and subsystem,
 * uses the sensor unit prefixed with "_raw_", uses the format "0", and passes two NaN values.
 */
package psi.bioreactor.plugin.def.client.common.od;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.ArtificialAccessoryBase;

public class OdRaw extends ClientAccessoryBase<ArtificialAccessoryBase, DeviceSubSystem> {
    /**
     * The two suffixes used for the pair of raw accessories that OdSensorsSubSystem registers per
     * sensor.
     */
    public static final String FL = "-fl", BG = "-bg";

    public OdRaw(OdSensor odSensor, String suffix) {
        super(
                new ArtificialAccessoryBase(odSensor.getKey() + suffix,
                        AccessoryBase.appendName(odSensor.getName(), suffix), odSensor.getGraphColor(),
                        "_raw_" + odSensor.getUnit(), "0", Double.NaN, Double.NaN
                ), odSensor.getSubSystem()
        );
    }
}
