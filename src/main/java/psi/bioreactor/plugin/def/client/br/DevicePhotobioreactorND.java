/*
 * Builds a reduced subsystem set for the Photobioreactor-ND device. Pumps, thermo and switches are
 * always added, followed by feature-gated chemostat, turbidostat and level subsystems. Unlike the
 * 041 device, it has no lights, probes, OD or PWM subsystems.
 */
package psi.bioreactor.plugin.def.client.br;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.plugin.def.client.br.level.LevelSubSystem;
import psi.bioreactor.plugin.def.client.br.pumps.BrPumpsSubSystem;
import psi.bioreactor.plugin.def.client.br.switches.SwitchesSubSystem;
import psi.bioreactor.plugin.def.client.common.chemostat.ChemostatSubSystem;
import psi.bioreactor.plugin.def.client.common.thermo.ThermoSubSystem;
import psi.bioreactor.plugin.def.client.common.turbidostat.TurbidostatSubSystem;
import psi.bioreactor.plugin.def.client.live.CommandDevice;

public class DevicePhotobioreactorND extends CommandDevice {
	
	private static final Logger logger = Logger.getLogger(DevicePhotobioreactorND.class.getName());

	public static final String TYPE = "Photobioreactor-ND";

	public DevicePhotobioreactorND(DeviceInfo info, DeviceListSubSystem deviceListSys) {
		super(info, deviceListSys);
	}

	@Override
	protected void initSubSytems() {
		addSubSystem(new BrPumpsSubSystem(this));
		addSubSystem(new ThermoSubSystem(this));
		addSubSystem(new SwitchesSubSystem(this));
		
		// Each feature is queried once and reused, so the level check below sees the same answers
		// as the two branches before it.
		boolean hasChemo = getServer().hasFeature(Feature.PLUG_CHEMOSTAT);
		boolean hasTurbido = getServer().hasFeature(Feature.PLUG_TURBIDOSTAT);
		if (hasChemo) {
			addSubSystem(new ChemostatSubSystem(this));
		}
		if (hasTurbido) {
			addSubSystem(new TurbidostatSubSystem(this));
		}
		// Level is added when at least one of the two features is present; with both, it is still
		// added only once, after them.
		if (hasChemo || hasTurbido) {
			addSubSystem(new LevelSubSystem(this));
		}
	}
}
