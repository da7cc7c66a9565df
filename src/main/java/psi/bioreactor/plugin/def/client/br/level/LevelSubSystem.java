/*
 * Groups a device's level sensors and its level regulator under the "levels" key and reacts to
 * level messages the device sends. The constructor creates one sensor per type index plus the
 * regulator and installs a master handler. registerAccessories later adds all of these accessories
 * to the subsystem. startup requests the settings and counts one more required initialisation,
 * which the handler meets when a "settings" packet arrives.
 */
package psi.bioreactor.plugin.def.client.br.level;

import java.util.logging.Level;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.core.br.level.LevelSensorBase;

public class LevelSubSystem extends DeviceSubSystem {

	private static final String KEY = "levels";
	/**
	 * The index in this array is the sensor type passed to each LevelSensor.
	 */
	private LevelSensor[] sensors = new LevelSensor[LevelSensorBase.MAX_SENSORS];
	private LevelReg reg;

	public LevelSubSystem(Device device) {
		super(KEY, device);
		for (int type = 0; type < sensors.length; type++) {
			sensors[type] = new LevelSensor(type, this);
		}
		reg = new LevelReg(this);
		MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
			@Override
			public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
				// Ops not listed here are ignored; both warnings are logged with this subsystem's
				// path.
				switch (op) {
				case "settings":
					init.addInit();
					break;
				case "low-water":
					getServer().getEventLogger().addLog(Level.WARNING, "device", "Low water: " + path());
					break;
				case "level-sensor-error":
					getServer().getEventLogger().addLog(Level.WARNING, "device", "Level sensor error: " + path());
					break;
				}
			}
		};
		setMasterHandler(handler);
	}

	@Override
	public void startup() throws ModuleException {
		// Raises the number of needed initialisations by one; init.addInit() in the master handler
		// matches it when the "settings" reply comes in.
		init.addMinInits(1);
		sendPacketC("get-settings");
		super.startup();
	}

	@Override
	protected void registerAccessories() {
		for (int type = 0; type < sensors.length; type++) {
			if (sensors[type] != null) {
				addAccessory(sensors[type]);
			}
		}
		addAccessory(reg);
	}

	@Override
	public String getName() {
		return "Level stat";
	}

	@Override
	public ControlPanel[] createControlDeckPanels() {
		return null;
	}
}
