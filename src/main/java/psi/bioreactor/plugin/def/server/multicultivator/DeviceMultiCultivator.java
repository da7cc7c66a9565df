/*
 * Defines the MultiCultivator device on top of the command-device base: its accepted firmware, a
 * default speed of 115200 and its subsystems. initSubSystems adds the lights and thermo
 * subsystems, then reads the vessel count from configuration and publishes it as a property. Only
 * after that does it add the air pump and water subsystems. parseHwConfigString does not parse the
 * hardware string; it names the vessels in the first actinic-lights subsystem and sets a fixed
 * vessel volume, and the string itself is only logged.
 */
package psi.bioreactor.plugin.def.server.multicultivator;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.plugin.def.server.multicultivator.airpump.AirPumpSubSystem;
import psi.bioreactor.plugin.def.server.multicultivator.level.WaterSubSystem;
import psi.bioreactor.plugin.def.server.multicultivator.lights.ActinicLightsSubSystem;
import psi.bioreactor.plugin.def.server.multicultivator.thermo.ThermoSubSystem;
import psi.bioreactor.server.live.DeviceListSubSystem;

public class DeviceMultiCultivator extends CommandDevice {

	private static final Logger logger = Logger.getLogger(DeviceMultiCultivator.class.getName());

	public static final String TYPE = "MultiCultivator";

	protected static final String VESSELS_PROP = "vessels-count";
	/**
	 * Used when the configuration gives no vessels-count for this device.
	 */
	protected static final int VESSELS_COUNT = 8;

	protected static final int PROTO_RUNNING = 1;
	protected static final int PROTO_SCHEDULED = 2;

	/**
	 * Stays 0 until initSubSystems runs; if parseHwConfigString ran before that, it would
	 * configure an empty name array.
	 */
	private int vesselsCount;

	public DeviceMultiCultivator(DeviceInfo info, DeviceListSubSystem provider) throws CommandException, MessageException {
		super(info, provider);
	}

	@Override
	protected void createFwInfos() {
		addFwInfo("Device", "1.0.3.6", null, new String[] {"MC1000_P"});
	}

	@Override
	public int getDefaultSpeed() {
		return 115200;
	}

	protected void initSubSystems() {
		addSubSystem(new ActinicLightsSubSystem(this));
		addSubSystem(new ThermoSubSystem(this));

        ConfigSession cfg = ConfigSession.getInstance();

		// may be reconfigure vessels count, from configuration
        vesselsCount = cfg.getDeviceIntProperty(this, VESSELS_PROP, VESSELS_COUNT);
        // Stores the effective count, configured or default, as a device property under the same
        // key.
        setProperty(VESSELS_PROP, vesselsCount);

		addSubSystem(new AirPumpSubSystem(this));
		addSubSystem(new WaterSubSystem(this));
	}

	protected void initialized() {
		createImplicitGroup();
	}

	@Override
	protected boolean parseHwConfigString(String config) {
		//
		// name the vessels by their number
		//
		String[] names = new String[vesselsCount];
		// Names are 1-based strings, e.g. a count of 8 gives "1" through "8".
		for (int i = 0; i < vesselsCount; i++) names[i] = Integer.toString(i+1);
		List<ActinicLightsSubSystem> list = getSubSystems(ActinicLightsSubSystem.class);
		// get(0) needs at least one ActinicLightsSubSystem, which initSubSystems adds first.
		list.get(0).configure(names, false);
		// The volume is the same for every device, whatever the received config string holds.
		double volume = 0.085;
		setProperty("_vessel-volume", volume);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Received device config: " + getKey() + ": " + config);
		}
		// Always reports success, because nothing in the config string is checked.
		return true;
	}

	public int getVesselsCount() {
		return vesselsCount;
	}
}
