/*
 * Pumps subsystem for the peristaltic pump device, shown as "P-Pump". createPump ignores the
 * requested index and always builds a PPump, whose own index is 0.
 */
package psi.bioreactor.plugin.def.client.ppump;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.plugin.def.client.common.pumps.Pump;
import psi.bioreactor.plugin.def.client.common.pumps.PumpsSubSystem;

public class PPumpsSubSystem extends PumpsSubSystem
{

	public PPumpsSubSystem(Device device)
	{
		super(device, true);
	}

	@Override
	protected Pump createPump(int pumpIdx) {
		return new PPump(this);
	}

	@Override
	public String getName() {
		return "P-Pump";
	}
}
