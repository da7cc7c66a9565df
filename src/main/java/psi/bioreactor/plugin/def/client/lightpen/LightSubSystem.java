/*
 * Client subsystem under the key "lightpen" that owns one LightSensor accessory. At startup it
 * raises the minimum init count by one and sends "get-settings". When the master handler later
 * gets a "settings" packet, it deserializes that packet into the sensor and adds one init, which
 * matches the one extra init expected.
 */
package psi.bioreactor.plugin.def.client.lightpen;

import java.util.logging.Logger;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;

public class LightSubSystem extends DeviceSubSystem {

	private static final Logger logger = Logger.getLogger(LightSubSystem.class.getName());
	public static final String KEY = "lightpen";

	private LightSensor light;

	public LightSubSystem(Device dev) {
		super(KEY, dev);

		light = new LightSensor(this);

		MasterPacketOperationHandler om = new MasterPacketOperationHandler() {
			@Override
			public void handlePacket(Object fr, String op, ParBase par, boolean err) {
				// Packets with any other operation, or with the error flag set, are not treated
				// specially and fall through without effect.
				if ("settings".equals(op)) {
					deserializeAcc(light, par);
					init.addInit();
				}
			}
		};
		setMasterHandler(om);
	}

	@Override
	public void startup() throws ModuleException {
		// The one extra init expected here is the one that the "settings" handler adds.
		init.addMinInits(1);
		sendPacketC("get-settings");
		super.startup();
	}

	@Override
	protected void registerAccessories() {
		addAccessory(light);
	}

	@Override
	public String getName() {
		return "Light Pen";
	}

	@Override
	public ControlPanel[] createControlDeckPanels() {
		// No control-deck panels are offered for this subsystem.
		return null;
	}

}
