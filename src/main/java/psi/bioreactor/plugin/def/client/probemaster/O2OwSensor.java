/*
 * Dissolved oxygen accessory keyed "o2-medium-ow" and reading in mBar. Its key and the " ow" name
 * suffix keep it apart from the mg/l O2Sensor in the same subsystem.
 */
package psi.bioreactor.plugin.def.client.probemaster;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.plugin.def.core.common.probes.O2MediumSensorBase;

public class O2OwSensor extends ClientAccessoryBase<O2MediumSensorBase, PmProbesSubSystem>
{
	public O2OwSensor(PmProbesSubSystem sys) {
		super(new O2MediumSensorBase("o2-medium-ow",  sys.getKey(), AccessoryBase.appendName("O\u2082 dissolved", " ow"), "mBar"), sys);
	}
}
