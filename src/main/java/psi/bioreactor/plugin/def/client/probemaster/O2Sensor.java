/*
 * Dissolved oxygen accessory for the probe master, keyed "o2-medium" and reporting in mg/l.
 */
package psi.bioreactor.plugin.def.client.probemaster;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.common.probes.O2MediumSensorBase;

public class O2Sensor extends ClientAccessoryBase<O2MediumSensorBase, PmProbesSubSystem>
{
	public O2Sensor(PmProbesSubSystem sys) {
		super(new O2MediumSensorBase("o2-medium",  sys.getKey(), "O\u2082 dissolved", "mg/l"), sys);
	}
}
