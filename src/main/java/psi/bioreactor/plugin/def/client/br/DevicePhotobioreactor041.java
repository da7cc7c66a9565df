/*
 * Builds the subsystem set of the Photobioreactor-041 device by overriding the CommandDevice hook
 * and passing each new subsystem, built with this device, to addSubSystem. Pumps, actinic lights,
 * thermo, FLM, probes, OD sensors, switches and PWM are added unconditionally. Additional lights,
 * chemostat and turbidostat depend on server features. DevicePhotobioreactor25 calls this method
 * and then adds to the same set.
 */
package psi.bioreactor.plugin.def.client.br;

import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.plugin.def.client.br.lights.ActinicLightsSubSystem;
import psi.bioreactor.plugin.def.client.br.lights.AdditionalLightsSubSystem;
import psi.bioreactor.plugin.def.client.br.probes.ProbesSubSystem;
import psi.bioreactor.plugin.def.client.br.pumps.BrPumpsSubSystem;
import psi.bioreactor.plugin.def.client.br.pwm.PwmSubSystem;
import psi.bioreactor.plugin.def.client.br.switches.SwitchesSubSystem;
import psi.bioreactor.plugin.def.client.common.chemostat.ChemostatSubSystem;
import psi.bioreactor.plugin.def.client.common.flm.FlmSubSystem;
import psi.bioreactor.plugin.def.client.common.od.OdSensorsSubSystem;
import psi.bioreactor.plugin.def.client.common.thermo.ThermoSubSystem;
import psi.bioreactor.plugin.def.client.common.turbidostat.TurbidostatSubSystem;
import psi.bioreactor.plugin.def.client.live.CommandDevice;

public class DevicePhotobioreactor041 extends CommandDevice {

	private static final Logger logger = Logger.getLogger(DevicePhotobioreactor041.class.getName());

	public static final String TYPE = "Photobioreactor-041";

	public DevicePhotobioreactor041(DeviceInfo info, DeviceListSubSystem deviceListSys) {
		super(info, deviceListSys);
	}

	@Override
	protected void initSubSytems() {
		addSubSystem(new BrPumpsSubSystem(this));
		addSubSystem(new ActinicLightsSubSystem(this));
		// Additional lights are added only when the server reports PLUG_ADD_LIGHTS; otherwise the
		// device has no such subsystem.
		if (getServer().hasFeature(Feature.PLUG_ADD_LIGHTS)) {
			addSubSystem(new AdditionalLightsSubSystem(this));
		}
		addSubSystem(new ThermoSubSystem(this));
		addSubSystem(new FlmSubSystem(this));
		addSubSystem(new ProbesSubSystem(this));
		addSubSystem(new OdSensorsSubSystem(this));
		addSubSystem(new SwitchesSubSystem(this));
		
		// Reads the numeric pwm-accessory property, defaulting to 0 when absent, and truncates it
		// to int, so 2.7 becomes 2. The PWM subsystem is added whatever the value.
		int pwmType = getProperties().getNumber("pwm-accessory", 0).intValue();
		addSubSystem(new PwmSubSystem(pwmType, this));
		
		// Chemostat and turbidostat are checked independently, so either, both or neither may be
		// added.
		if (getServer().hasFeature(Feature.PLUG_CHEMOSTAT)) {
			addSubSystem(new ChemostatSubSystem(this));
		}
		if (getServer().hasFeature(Feature.PLUG_TURBIDOSTAT)) {
			addSubSystem(new TurbidostatSubSystem(this));
		}
	}
}
