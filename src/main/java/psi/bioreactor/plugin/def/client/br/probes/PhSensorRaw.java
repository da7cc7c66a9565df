/*
 * Derives a companion client accessory from an existing pH sensor, reusing its graph color and
 * subsystem while marking its key, name and unit with a raw tag.
 */
package psi.bioreactor.plugin.def.client.br.probes;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.ArtificialAccessoryBase;
import psi.bioreactor.plugin.def.client.common.probes.PhSensor;

public class PhSensorRaw extends ClientAccessoryBase<ArtificialAccessoryBase, ProbesSubSystem> {

    public PhSensorRaw(PhSensor<ProbesSubSystem> phSensor) {
        // The key gets "-raw" by plain concatenation, while the name goes through
        // AccessoryBase.appendName.
        super(new ArtificialAccessoryBase(phSensor.getKey() + "-raw", AccessoryBase.appendName(phSensor.getName(), "-raw"),
                phSensor.getGraphColor(), "_raw_" + phSensor.getUnit(), "0", Double.NaN, Double.NaN),
                phSensor.getSubSystem());
    }
}
