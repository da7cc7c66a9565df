/*
 * Extends the MultiCultivator with optical-density support and a different set of accepted
 * firmware. For each vessel it adds an OD sensor subsystem. If the turbidostat feature is
 * licensed, it also adds a turbidostat subsystem, wired to that vessel's OD channel and inflow
 * pump by keys read from configuration. It also records whether the firmware supports the extra OD
 * commands: the flag is cleared when command 1094 is answered with error 200.
 */
package psi.bioreactor.plugin.def.server.multicultivator;

import java.util.logging.Logger;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.common.turbidostat.TurbidostatSubSystem;
import psi.bioreactor.plugin.def.server.multicultivator.od.OdSensorsSubSystem;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.DeviceListSubSystem;

public class DeviceMultiCultivatorOD extends DeviceMultiCultivator {

	private static final Logger logger = Logger.getLogger(DeviceMultiCultivatorOD.class.getName());

	public static final String TYPE = "MultiCultivator-OD";

	//
	// OD sensor props
	//
	public int odMeasureTimeSec;
	/**
	 * volatile so a value written by one thread is visible to others without locking.
	 */
	public volatile Command measureOdAllAnswer;
	/**
	 * Starts true in the constructor; handleHwAnswer clears it, and no shown code sets it back.
	 */
	public volatile boolean hasExtraOdCommands;	// false when the firmware does not implement the extra OD commands

	public DeviceMultiCultivatorOD(DeviceInfo info, DeviceListSubSystem provider) throws CommandException, MessageException {
		super(info, provider);
		// -1 marks that no OD measurement time is known; initializeState restores the same value.
		this.odMeasureTimeSec = -1;
		this.hasExtraOdCommands = true;
	}

	@Override
	protected void createFwInfos() {
		addFwInfo("Device", "1.0.3.7", null, new String[] {"MC1000_OD8_P", "MC1000_OD8_P_c", "MC1000_OD8_P_cd"});
	}

	public void initializeState() {
		this.odMeasureTimeSec = -1;
	}

	@Override
	protected void initSubSystems() {
		// Runs first so that getVesselsCount() in the loop below returns the configured count, not
		// 0.
		super.initSubSystems();

		ConfigSession config = ConfigSession.getInstance();

		// The license check is done once and applies to every vessel.
		boolean hasTurbidostat = Server.hasFeature(Feature.PLUG_TURBIDOSTAT);

		// odSensors and optional turbidostat per vessel
		for (int i = 0; i < getVesselsCount(); i++) {
			OdSensorsSubSystem odSys = new OdSensorsSubSystem(this, i);
			addSubSystem(odSys);
			if (hasTurbidostat) {
				String sysKey = TurbidostatSubSystem.buildKey(i);
				String turbidoRegKey = AccessoryBase.buildKey(sysKey, "od-reg");
				// With no configuration, vessel 0 uses OD wavelength "680", so the sensor key
				// joins the OD subsystem key with "od-680". The inflow default is built from
				// "pumps-0" and "pump".
				String odWave = config.getDeviceAccessoryProperty(this, turbidoRegKey, "odSensor", "680");
				String odSensKey = AccessoryBase.buildKey(odSys.getKey(), "od-" + odWave);
				String defaultInKey = AccessoryBase.buildKey("pumps-" + i, "pump");
				String inFlowRegKey = config.getDeviceAccessoryProperty(this, turbidoRegKey, "inFlowReg", defaultInKey);
				addSubSystem(new TurbidostatSubSystem(this, i, odSensKey, inFlowRegKey, false));
			}
		}
	}

	@Override
	protected boolean handleHwAnswer(Object idObj, Command cmd, Command answer) {
		// Parent handlers get the answer first; only answers they leave unhandled reach the
		// switch.
		if (super.handleHwAnswer(idObj, cmd, answer)) {
			return true;
		}
		// The id must be a Number, otherwise the cast throws ClassCastException.
		short id = ((Number) idObj).shortValue();
		boolean handled = true;
		switch (id) {
			case 1094:
				// error 200: command not implemented by the firmware
				if (answer.isError() && answer.getId().shortValue() == 200) {
					hasExtraOdCommands = false;
				}
				break;
			default:
				// Ids other than 1094 are reported as unhandled.
				handled = false;
		}
		return handled;
	}
}
