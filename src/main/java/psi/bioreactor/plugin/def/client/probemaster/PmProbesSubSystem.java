/*
 * Probe subsystem under the key "pm-probes" holding pH, two dissolved O2 and CO2 accessories, plus
 * an optional pH temperature sensor. Startup registers one expected init and sends "get-settings".
 * The "settings" reply fills each accessory from the packet and then counts that init. The
 * temperature sensor exists only when the settings contain its key, so registerAccessories skips
 * it while it is null.
 */
package psi.bioreactor.plugin.def.client.probemaster;

import java.util.logging.Logger;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.client.common.probes.Co2MediumSensor;
import psi.bioreactor.plugin.def.client.common.probes.PhSensor;
import psi.bioreactor.plugin.def.client.common.thermo.ThermoSensor;

public class PmProbesSubSystem extends DeviceSubSystem
{
	public PmProbesSubSystem(Device device) {
		super(KEY, device);
		
		MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {

			@Override public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
				if ("settings".equals(op)) {
					// A fresh ThermoSensor is built on every settings reply and dropped when the
					// packet has no entry under its key.
					temp = new ThermoSensor(PmProbesSubSystem.this, "pH Temperature");
					ParBase otmp = o.get(temp.getKey());
					if (otmp == null) {
						temp = null;
					}
					deserializeAcc(ph, o);
					deserializeAcc(o2, o);
					deserializeAcc(o2ow, o);
					deserializeAcc(co2Medium, o);
					deserializeAcc(temp, o);
					// Marks the init registered in startup as done, after every accessory has been
					// filled from the packet.
					init.addInit();
				}
			}
		};

		setMasterHandler(handler);
	}

	private static final Logger logger = Logger.getLogger(PmProbesSubSystem.class.getName());

	public static final String KEY = "pm-probes";
	
	private ThermoSensor temp;
	private PhSensor<PmProbesSubSystem> ph = new PhSensor<>(this);
	private O2Sensor o2 = new O2Sensor(this);
	private O2OwSensor o2ow = new O2OwSensor(this);
	private Co2MediumSensor<PmProbesSubSystem> co2Medium = new Co2MediumSensor<>(this, "mBar");

	@Override
	public void startup() throws ModuleException {
		// One settings reply is expected before initialization counts as complete.
		init.addMinInits(1);
		
		sendPacketC("get-settings");
		
		super.startup();
	}
	
	protected void registerAccessories() {
		if (temp != null) addAccessory(temp);
		addAccessory(ph);
		addAccessory(o2);
		addAccessory(o2ow);
		addAccessory(co2Medium);
	}


	@Override
	public String getName() {
		return "Probe Master";
	}

	@Override
	public ControlPanel[] createControlDeckPanels() {
		return null;
	}
}
