/*
 * Client accessory that wraps a core LightSensorBase. The base is built with its owning
 * LightSubSystem's key, so the sensor and the subsystem share one key.
 */
package psi.bioreactor.plugin.def.client.lightpen;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.lightpen.LightSensorBase;

public class LightSensor extends ClientAccessoryBase<LightSensorBase, LightSubSystem> {

	public LightSensor(LightSubSystem light) {
		super(new LightSensorBase(light.getKey()), light);
	}

}
