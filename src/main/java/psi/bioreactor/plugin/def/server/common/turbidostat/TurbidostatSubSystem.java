/*
 * Wraps one TurbidoReg as a device subsystem and serves its settings over master packets. The
 * constructor builds the regulator, sets its OD sensor and inflow keys, and loads the sensor
 * averaging config from the session. The handler reads and changes these selections, saves them to
 * config and broadcasts each change to all connections. A negative index means a single unnumbered
 * turbidostat.
 */
package psi.bioreactor.plugin.def.server.common.turbidostat;

import psi.bioreactor.core.accessories.SensorAvgConfig;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class TurbidostatSubSystem extends DeviceSubSystem {

	public static final String KEY = "turbidostat";

	private TurbidoReg reg;
	private int sysIdx;

	/**
	 * Read by TurbidoReg each cycle to choose how the OD value is averaged. The handler changes it
	 * in place.
	 */
	SensorAvgConfig sensorConfig;

	public TurbidostatSubSystem(Device<?, ?> device, String odSensKey, String inFlowKey, boolean useLevelsReg) {
		this(device, -1, odSensKey, inFlowKey, useLevelsReg);
	}

	public static String buildKey(int idx) {
		// Index -1 gives "turbidostat", and index 0 gives "turbidostat-1", so displayed numbers
		// start at 1.
		return idx >= 0 ? KEY + "-" + (idx + 1) : KEY;
	}

	public TurbidostatSubSystem(Device<?, ?> device, int sysIdx, String odSensKey, String inFlowKey,
			boolean useLevelsReg) {
		super(buildKey(sysIdx), device);
		// sysIdx must be set before the regulator is built, because TurbidoReg's constructor reads
		// getSysIdx() and getName().
		this.sysIdx = sysIdx;
		reg = new TurbidoReg(this);
		reg.setOdSensor(odSensKey);
		reg.setInFlowReg(inFlowKey);
		ConfigSession config = ConfigSession.getInstance();
		// The default takes 3 measures with weight 0.6, and a saved session config overrides it.
		sensorConfig = SensorAvgConfig.createN(3, 0.6);
		sensorConfig.deserializeFromSession(this, "sensorConfig", config);
		// communication;
		MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
			@Override
			public void handlePacket(Object connId, String command, ParBase par, boolean isError) {
				switch (command) {
				case "get-settings":
					ParMap.Builder bld = new ParMap.Builder();
					bld.put("od-selection", reg.getOdSensor());
					bld.put("inflow-selection", reg.getInFlowReg());
					bld.put("use-levels", useLevelsReg);
					bld.put("sensor-config", sensorConfig);
					sendPacket(connId, "settings", new Object[] { bld.getMap() });
					break;
				case "set-od-selection":
					String odKeyP = par.getString();
					reg.setOdSensor(odKeyP);
					// Only the part after the last '-' is saved. For example, "od-720" stores
					// "720", and a key with no '-' is saved whole.
					int idx = odKeyP.lastIndexOf("-");
					String wave = odKeyP.substring(idx + 1);
					ConfigSession cfg = ConfigSession.getInstance();
					cfg.setDeviceAccessoryProperty(device, reg.getKey(), "odSensor", wave);
					sendPacketToAll("od-selection", new Object[] { odKeyP });
					break;
				case "set-inflow-selection":
					String flowKey = par.getString();
					cfg = ConfigSession.getInstance();
					// The inflow key is saved before setInFlowReg switches pumps.
					cfg.setDeviceAccessoryProperty(device, reg.getKey(), "inFlowReg", flowKey);
					reg.setInFlowReg(flowKey);
					sendPacketToAll("inflow-selection", new Object[] { flowKey });
					break;
				case "set-sensor-config":
					// The averaging config is changed in place, so the regulator's next cycle uses
					// it. It is then saved and broadcast.
					sensorConfig.deserialize(par);
					cfg = ConfigSession.getInstance();
					sensorConfig.serializeToSession(TurbidostatSubSystem.this, "sensorConfig", cfg);
					sendPacketToAll("sensor-config", new Object[] { sensorConfig });
					break;
				}
			}
		};
		setMasterHandler(handler);
	}

	public int getSysIdx() {
		return sysIdx;
	}

	@Override
	public String getName() {
		return sysIdx >= 0 ? "OD Regulator #" + (sysIdx + 1) : "OD Regulator";
	}

	@Override
	public void startup() throws ModuleException {
		super.startup();
		init.reset(1);
		init.addInit();
	}

	@Override
	public void initAnswerHandlers() {
	}

	@Override
	protected void registerAccessories() {
		// Only the regulator is registered here. The OD sensor and pump belong to other subsystems
		// and are found through the group by key.
		addAccessory(reg);
	}

}
