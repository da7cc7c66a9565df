/*
 * Exposes a dissolved-O₂ medium sensor. At construction it reads a per-device unit index from the
 * config session and sets the displayed unit to match. Each action sends command 1000 carrying
 * that index, and each answer's first double parameter becomes the sensor value.
 */
package psi.bioreactor.plugin.def.server.probemaster;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.core.common.probes.O2MediumSensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.Device;

public class O2Sensor extends ServerAccessoryBase<O2MediumSensorBase, PmProbesSubSystem> {
	private static final int UNIT_PERC_AIR = 1;
	private static final int UNIT_PERC_O2 = 2;
	private static final int UNIT_MG_L = 3;
	private static final int UNIT_UG_L = 4;
	private static final int UNIT_PPM = 5;
	private static final int UNIT_PPB = 6;
	private static final int UNIT_MBAR = 7;
	/**
	 * Any index without its own case, including 3 and values outside 1..7, falls to the default
	 * branch and shows mg/l.
	 */
	private int unitIndex = UNIT_MG_L;
	
	public O2Sensor(PmProbesSubSystem sys) {
		super(new O2MediumSensorBase("o2-medium", sys.getKey(), "O₂ dissolved", "mg/l"), sys);
		configureUnit(sys.getDevice());
	}
	
	private void configureUnit(Device<?, ?> device) {
		// Note: code assumes here that DeviceProbeMaster does always have only a single PmProbesSubSystem sub system. 
		if (device != null) {
			ConfigSession cfg = ConfigSession.getInstance();
			// The current index is the fallback, so a missing property keeps mg/l.
			unitIndex = cfg.getDeviceAccessoryIntProperty(device, this.getKey(), "unitIndex", unitIndex);
		}
		switch (unitIndex) {
		case UNIT_PERC_AIR:
			getBase().setUnit("%air");
			break;
		case UNIT_PERC_O2:
			getBase().setUnit("%");
			break;
		case UNIT_UG_L:
			getBase().setUnit("µg/L");
			break;
		case UNIT_PPM:
			getBase().setUnit("ppm");
			break;
		case UNIT_PPB:
			getBase().setUnit("ppb");
			break;
		case UNIT_MBAR:
			getBase().setUnit("mBar");
			break;
		default:
			getBase().setUnit("mg/l");
		}
	}

	@Override
	public Boolean doAction(int upTimeSec) {
		// The index sent here is the one that chose the unit label.
		sendActionCommand((short) 1000, unitIndex);
		return null;
	}
	
	@Override
	public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
		// Only parameter 0 is read, and the change is always reported as handled.
		setValue(answer.getDoubleParam(0));
		return true;
	}

}
