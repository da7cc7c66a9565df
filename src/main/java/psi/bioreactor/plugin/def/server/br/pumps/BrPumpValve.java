/*
 * Sends a valve's open/close state as command 1225, addressed by its pump index and valve index,
 * over the pump subsystem.
 */
package psi.bioreactor.plugin.def.server.br.pumps;

import psi.bioreactor.plugin.def.core.common.pumps.PumpValveBase;
import psi.bioreactor.plugin.def.server.common.pumps.PumpValve;

public class BrPumpValve extends PumpValve {

	public BrPumpValve(PumpValveBase valve, BrPumpsSubSystem sys) {
		super(valve, sys);
	}

	@Override
	protected void sendSetValve(boolean newIsOn) {
		sendActionCommand((short) 1225, getBase().getPumpIdx(), getBase().getValveIdx(), newIsOn);
	}

}
