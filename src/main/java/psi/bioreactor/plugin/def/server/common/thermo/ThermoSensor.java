/*
 * Reads a temperature from the device and checks that it stays within its range. Each doAction
 * call sends the request command given at construction. The reply arrives in handleValueChanged,
 * which stores the value and runs a ValueExceededChecker. The range comes from the hardware limits
 * and the config limits. Calibration supports only the "std" type, and its constants can be pushed
 * back to the device on a hardware restore.
 */
package psi.bioreactor.plugin.def.server.common.thermo;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.scripting.calibration.Calibrator;
import psi.bioreactor.plugin.def.core.common.thermo.ThermoSensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.accessories.ValueExceededChecker;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;
import psi.bioreactor.server.live.DeviceSubSystem;

public class ThermoSensor extends ServerAccessoryBase<ThermoSensorBase, DeviceSubSystem> {

	/**
	 * Created on the first reply rather than in the constructor. It stays null until a value
	 * arrives.
	 */
	private ValueExceededChecker exceededChecker;
	private short cmdId;

	public ThermoSensor(String label, short cmdId, DeviceSubSystem sys) {
		super(new ThermoSensorBase(sys.getKey(), label), sys);
		this.cmdId = cmdId;
	}

	@Override
	public Boolean doAction(int upTimeSec) {
		// Only sends the request. The value comes back asynchronously through handleValueChanged,
		// so there is no change to report and null is returned.
		sendActionCommand(cmdId);
		return null;
	}

	@Override
	public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
		if (exceededChecker == null) {
			exceededChecker = new ValueExceededChecker();
		}
		// The status is read before the new value is stored, so the check after setValue can see a
		// transition into or out of range.
		boolean wasIn = exceededChecker.isAccessoryOk(this);
		double val = answer.getDoubleParam(0);
		setValue(val);
		exceededChecker.checkAccessory(-1, this, wasIn);
		return true;
	}

	public void initializeRange(double min, double max) {
		ConfigSession cfg = ConfigSession.getInstance();
		// if confined range set in config, use it.
		double confMin = cfg.getAccessoryDoubleProperty(getKey(), "min", 0);
		// The config maximum defaults to 60 here, not the 100 used for the regulator.
		double confMax = cfg.getAccessoryDoubleProperty(getKey(), "max", 60);
		// get best from hw spec and config
		getBase().setMin(Math.max(min, confMin));
		getBase().setMax(Math.min(max, confMax));
	}

    @Override
    public void sendCalibAction(Object connId, ParBase par) {
        // none		
    }		
		
	@Override
    public ServerAccessoryCalibration createCalibration( String calibType) {
        switch (calibType){
            case "std":
                return new ServerAccessoryCalibration(this, calibType);
            default:                
                // Any calibration type other than "std" is rejected.
                throw new IllegalArgumentException("Unsupported calibration type for " + getKey() + ": " + calibType);
        }
    }
	
	@Override
    public void restoreHwBackup(String target) {
        // Only a restore aimed at "Thermoregulator" touches this sensor. Other targets are
        // ignored.
        if (!"Thermoregulator".equals(target)){
            return;
        }
        restoreHwBackupLog();
        Calibrator calib = getCurrentCalib("std");
        // Without a current "std" calibration nothing is sent, so the device keeps its constants.
        if (calib != null){
            double[] c = calib.funcConsts();
            Object[] args = ServerAccessoryCalibration.copyToObjArray(0, c);
            sendSetCalibConstsCommand(null, 1192, args);
        }
    }
	
}
