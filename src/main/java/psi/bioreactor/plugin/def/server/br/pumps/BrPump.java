/*
 * Drives one bioreactor pump through numbered device commands that carry the pump index. State
 * changes and setters go out as commands, and handleValueChanged reads each reply's originating
 * command to update flow, rotation, on state and max flow and broadcast them to clients. Flow and
 * rotation set through the setters are also stored in the config session. Calibration writes a
 * "std" constant with command 1227 or starts calibration with 1226, and valves are wrapped as
 * BrPumpValve on the same subsystem.
 */
package psi.bioreactor.plugin.def.server.br.pumps;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.IDeviceMessage;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.scripting.calibration.CalibPoint;
import psi.bioreactor.plugin.def.core.common.pumps.PumpBase;
import psi.bioreactor.plugin.def.server.common.pumps.Pump;
import psi.bioreactor.plugin.def.server.common.pumps.PumpValve;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;

public class BrPump extends Pump<BrPumpsSubSystem> {
	
	
	public BrPump(int pumpIdx, String medium, BrPumpsSubSystem sys) {
		super(pumpIdx, "BR-Pump #" + pumpIdx, medium, sys);
	}

	/**
	 * A rotation of 0 suppresses the speed command, so no 1222 is sent then. When on/off also
	 * changes, the speed command is sent untracked and the 1223 command that follows is the
	 * tracked action.
	 */
	protected void evaluateAction(double newIntensity, boolean newIsOn, 
			int newRotation,
			boolean intensityChanged, boolean rotationChanged, boolean onChanged) {
		if( intensityChanged || rotationChanged ) {
			if( newRotation != 0 ) {
				if( onChanged ) {
					// the on/off command below is the tracked action
					sendIgnoredCommand((short) 1222, getPumpIdx(), newRotation, newIntensity);
				} else {
					sendActionCommand((short) 1222, getPumpIdx(), newRotation, newIntensity);
				}
			}
		}
		if( onChanged ) {
			sendActionCommand((short) 1223, getPumpIdx(), newIsOn);
		}
	}
	
	/**
	 * A single 1222 command always carries both rotation and flow, so the current rotation is sent
	 * alongside the new flow.
	 */
	public void setPumpFlow(double flowVal) {
		savedFlow = flowVal;
		sendActionCommand((short) 1222, getPumpIdx(), getRotation(), flowVal);
		ConfigSession cfg = ConfigSession.getInstance();
		cfg.setDeviceAccessoryProperty(getDevice(), getKey(), "flow", flowVal);
	}

	public void setPumpRotation(int rotationVal) {
		savedRotation = rotationVal;
		sendActionCommand((short) 1222, getPumpIdx(), rotationVal, getFlow());
		ConfigSession cfg = ConfigSession.getInstance();
		cfg.setDeviceAccessoryProperty(getDevice(), getKey(), "rotation", rotationVal);
	}
	
	@Override
	public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
		IDeviceMessage sent = answer.getPeer();
		// Replies are matched by the id of the sent message they answer. Values are read from that
		// sent message, where parameter 0 holds the pump index.
		short cmdId = ((Number) sent.getId()).shortValue();
		switch( cmdId ) {
		case 1222 :
			int rot = sent.getIntParam(1);
			double flow = sent.getDoubleParam(2);
			// Flow is updated and broadcast only when it differs from the current value or none is
			// known yet.
			if( Double.isNaN(getFlow()) || flow != getFlow() ) {
				setFlow(flow);
				sendPacketToAll("flow", getPumpIdx(), getFlow());
			}
			if( rot != getRotation() ) {
				// do not set savedRotation here!
				getBase().setRotation(rot);
				sendPacketToAll("rotation", getPumpIdx(), getRotation());
			}
			break;
		case 1223:
			boolean isOn = sent.getBoolParam(1);
			getBase().setOn(isOn);
			break;
		case 1227 :
			setMax(sent.getDoubleParam(1));
			sendPacketToAll("max-flow", getPumpIdx(), getMax());
			break;
		}
		return true;
	}

	@Override
	protected PumpValve createValve(int idx) {
		return new BrPumpValve(getBase().getValve(idx), getSubSystem());
	}
	
//---------------------Calibration------------------------------------------------

	protected void sendSetCalibConstsCommand(Object connId, ServerAccessoryCalibration calib) {
		// Only type "std" sets a command, sending the y of the first calibration point as the
		// single constant of 1227.
		short cmdId = -1;
		double[] c = null;
		
		switch( calib.getType() ) {
		case "std" :
			cmdId = 1227;
			c = new double[]{ calib.getPoints().get(0).y };
			break;
		}
		Object[] args = ServerAccessoryCalibration.copyToObjArray(1, c);
		// Slot 0 of the argument array is filled with the pump index, ahead of the calibration
		// constants.
		args[0] = getPumpIdx();
		sendSetCalibConstsCommand(connId, cmdId, args);
	}
	
	public void sendCalibAction(Object connId, ParBase o) {
		getSubSystem().sendClientCommand(connId, (short) 1226, getPumpIdx());
	}

	@Override
	public ServerAccessoryCalibration createCalibration(String calibType) {
		switch(calibType) {
		case "std" :
			return new ServerAccessoryCalibration(this, calibType);
		}
		throw new IllegalArgumentException("Unsupported calibration type: " + calibType);
	}
	
	@Override
	public AccessoryConfig buildUConfig() {
		String medium = getBase().getMedium();
		// A missing medium is stored as an empty string so the config entry is always present.
		if( medium == null )
			medium = "";
		return super.buildUConfig().addUConfig("medium", medium);
	}
	
	@Override
	public void applyUConfig(AccessoryConfig accConfig) {
		super.applyUConfig(accConfig);
		String svalue = (String)accConfig.getValue("medium");
	}
	
}
