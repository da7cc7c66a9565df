/*
 * Groups one thermoregulator with its temperature sensor in a device subsystem. Subclasses pick
 * the concrete types through the two factory methods. The sensor is registered ahead of the
 * regulator, and the regulator's checks read the public sens field.
 */
package psi.bioreactor.plugin.def.server.common.thermo;

import java.util.logging.Logger;

import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public abstract class ThermoSubSystemCommon<R extends ThermoRegCommon, S extends ThermoSensor> extends DeviceSubSystem {

	private static final Logger logger = Logger.getLogger(ThermoSubSystemCommon.class.getName());
	public static final String KEY = "thermo";

	// accessories
	public R reg;
	public S sens;

	public ThermoSubSystemCommon(String key, Device<?, ?> device) {
		super(key, device);
		// These factories run inside the base constructor, so a subclass factory cannot rely on
		// the subclass's own field initializers. ThermoRegCommon's constructor needs only this
		// subsystem's key.
		reg = createRegulator();
		sens = createSensor();
	}

	protected abstract R createRegulator();

	protected abstract S createSensor();

	public void setProtoOverride(boolean protoOverride) {
		// cancel any program related temp regulation
		if (!protoOverride) {
			// Only a false flag acts, handing the regulator to user protoOverride handling. A true
			// flag does nothing.
			userProtoOverride(reg);
		}
	}

	@Override
	protected void registerAccessories() {
		addAccessory(sens);
		addAccessory(reg);
	}

}
