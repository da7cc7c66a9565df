/*
 * Device subsystem under the key "water" that owns a single WaterLevel accessory. On startup it
 * asks the device for its settings, and its master packet handler counts the "settings" reply
 * toward initialization. It offers no control deck panels.
 */
package psi.bioreactor.plugin.def.client.multicultivator.level;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;

public class WaterSubSystem extends DeviceSubSystem
{
	public WaterSubSystem(Device device) {
		super(KEY, device);
		
		MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {

			@Override public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
				switch (op) {
					case "settings":
						// Only the "settings" operation is handled, and its packet content is not
						// read here. The reply just marks the one init registered in startup as
						// done.
						init.addInit();
						break;
				}
			}
		};

		setMasterHandler(handler);
	}

	private static final String KEY = "water";
	
	private WaterLevel water = new WaterLevel(this);

	@Override
	public void startup() throws ModuleException {
		// Registers the one expected settings reply before the request is sent.
		init.addMinInits(1);
		
		sendPacketC("get-settings");
		
		super.startup();
	}
	
	protected void registerAccessories() {
		addAccessory(water);
	}


	@Override
	public String getName() {
		return "Water";
	}

	@Override
	public ControlPanel[] createControlDeckPanels() {
		return null;
	}
}
