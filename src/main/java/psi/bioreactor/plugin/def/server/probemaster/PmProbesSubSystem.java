/*
 * Groups the probe master's sensors under the key "pm-probes". It always creates the CO₂, two O₂
 * and pH sensors, and creates a pH temperature sensor only when the config flag
 * pmaster.show-ph-temperature is true. Each sensor polls with its own command code, and
 * initAnswerHandlers routes answers with codes 1000 to 1004 back to the matching sensor. A master
 * packet handler answers "get-settings" with the serialized settings of every registered
 * accessory, keyed by accessory key.
 */
package psi.bioreactor.plugin.def.server.probemaster;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.server.common.thermo.ThermoSensor;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public class PmProbesSubSystem extends DeviceSubSystem {
	public final static String KEY = "pm-probes";
	private ThermoSensor temp;
	private O2Sensor o2;
	private O2OwSensor o2OneWire;
	/**
	 * This sensor is created at field initialization, which runs before the constructor body where
	 * the other sensors are created.
	 */
	private Co2MediumSensor co2Medium = new Co2MediumSensor(this);
	private PhSensor ph;
	
	public PmProbesSubSystem(Device<?, ?> device) {
		super(KEY, device);
		
		o2 = new O2Sensor(this);
		o2OneWire = new O2OwSensor(this);
		ph = new PhSensor(this);
		
		ConfigSession cfg = ConfigSession.getInstance();
		boolean hasPhTemp = cfg.getBoolProperty("pmaster.show-ph-temperature", false);
		if(hasPhTemp) {
			// The temperature sensor uses code 1003. When the flag is off, temp stays null, and
			// both its answer handler and its registration check for that.
			temp = new ThermoSensor("pH Temperature", (short) 1003, this);
		}
		
		MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
			@SuppressWarnings({ "incomplete-switch", "unchecked" })
			@Override
			public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
				// Only "get-settings" is handled; any other operation falls through and is
				// ignored.
				switch(op) {
				case "get-settings" :
					ParMap.Builder bld = new ParMap.Builder();
					for(IServerAccessory acc : accessories()) {
						@SuppressWarnings("rawtypes")
						ServerAccessoryBase srvAcc = (ServerAccessoryBase)acc;
						bld.put(srvAcc.getKey(), srvAcc.serialize());
					}
					
					// The reply goes back on the same connection, with op "settings" and the built
					// key-to-settings map.
					sendPacket(connId, "settings", bld.getMap());
					break;
				}
			}
		};
		this.setMasterHandler(handler);
	}
	
	@Override
	public void startup() {
		init.reset(1);
		init.addInit();
	}
	
	public void initAnswerHandlers() {
		addAnswerHandler((short) 1001, new AnswerHandler<Command>() {
			@Override
			public void handle(Command answer) {
				co2Medium.handleAccessoryResponse(answer);
			}
		});
		addAnswerHandler((short) 1000, new AnswerHandler<Command>() {
			@Override
			public void handle(Command answer) {
				o2.handleAccessoryResponse(answer);
			}
		});
		addAnswerHandler((short) 1004, new AnswerHandler<Command>() {
			@Override
			public void handle(Command answer) {
				o2OneWire.handleAccessoryResponse(answer);
			}
		});
		addAnswerHandler((short) 1002, new AnswerHandler<Command>() {
			@Override
			public void handle(Command answer) {
				ph.handleAccessoryResponse(answer);
			}
		});
		// The null check is needed because temp exists only when the config flag was set at
		// construction.
		addAnswerHandler((short) 1003, new AnswerHandler<Command>() {
			@Override
			public void handle(Command answer) {
				if(temp != null) {
					temp.handleAccessoryResponse(answer);
				}
			}

		});
	}
	
	/**
	 * temp is added only when it was created, so a null accessory is never registered.
	 */
	protected void registerAccessories() {
		if(temp != null) {
			addAccessory(temp);
		}
		addAccessory(ph);
		addAccessory(o2);
		addAccessory(o2OneWire);
		addAccessory(co2Medium);
	}
	
}
