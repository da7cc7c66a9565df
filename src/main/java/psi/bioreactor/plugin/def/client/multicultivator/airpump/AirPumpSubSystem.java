/*
 * Device subsystem under the key "mc-airpump" that owns one AirPump accessory and registers it. At
 * startup it adds one expected init step and asks the server for settings. Its master packet
 * handler records that step when a "settings" packet arrives.
 */
package psi.bioreactor.plugin.def.client.multicultivator.airpump;

import java.util.logging.Logger;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;

public class AirPumpSubSystem extends DeviceSubSystem {

	private static final Logger logger = Logger.getLogger(AirPumpSubSystem.class.getName());
	public static final String KEY = "mc-airpump";

	public AirPump airPump;

	public AirPumpSubSystem(Device dev) {
		super(KEY, dev);

		airPump = new AirPump(this);

		MasterPacketOperationHandler om = new MasterPacketOperationHandler() {
			@Override
			public void handlePacket(Object fr, String op, ParBase par, boolean err) {
				// Only the settings reply counts toward init; other operations are ignored.
				if ("settings".equals(op)) {
					init.addInit();
				}
			}
		};
		setMasterHandler(om);
	}

	@Override
	public void startup() throws ModuleException {
		// The expected count is raised before the request goes out, ahead of any reply the handler
		// might count.
		init.addMinInits(1);
		sendPacketC("get-settings");
		super.startup();
	}

	@Override
	protected void registerAccessories() {
		addAccessory(airPump);
	}

	@Override
	public String getName() {
		return "Air Pump";
	}

	@Override
	public ControlPanel[] createControlDeckPanels() {
		return null;
	}

}
