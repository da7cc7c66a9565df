/*
 * Single pump of a peristaltic pump device, labelled "P-Pump #" plus the device id, whose pump
 * index is always 0.
 */
package psi.bioreactor.plugin.def.client.ppump;

import psi.bioreactor.plugin.def.client.common.pumps.Pump;
import psi.bioreactor.plugin.def.client.common.pumps.PumpsSubSystem;
import psi.bioreactor.plugin.def.core.common.pumps.PumpBase;

public class PPump extends Pump
{
	public PPump(PumpsSubSystem sys) {
		super(new PumpBase(-1, sys.getKey(), "P-Pump #"+sys.getDevice().getId(), null), sys);
	}

	@Override
	public int getPumpIdx() {
		return 0;
	}

}
