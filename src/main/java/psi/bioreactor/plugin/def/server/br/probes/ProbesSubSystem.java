/*
 * Connects a device's probe sensors (PhSensor, PhSensorRaw, Co2MediumSensor and O2H2Sensor) to the
 * device command protocol and to client connections. The constructor installs a master packet
 * handler that answers client settings requests and passes calibration requests to the inherited
 * calib handlers. Startup queues init commands, and their answers come back through handlers that
 * initAnswerHandlers registers under the same command numbers. The o2h2 sensor is created only
 * inside the 1050 answer handler. The 1050 and 1051 answers and event 11201 all write o2h2Mode,
 * which get-settings reports. For measurement commands, an answer whose request came from a client
 * connection is sent back to that client as a calib-action reply instead of being fed to the
 * sensor.
 */
package psi.bioreactor.plugin.def.server.br.probes;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public class ProbesSubSystem extends DeviceSubSystem {

	private static final Logger logger = Logger.getLogger(ProbesSubSystem.class.getName());

	//----------------------------------------------------------------------------
	public static final String KEY = "probes";

//---------------------------------pH-----------------------------------------
	
	private PhSensor ph = new PhSensor(this);
	/**
	 * phRaw receives the pH sensor so that each 1151 measurement can copy the pH sensor's last
	 * times into it.
	 */
	private PhSensorRaw phRaw = new PhSensorRaw(this, ph);

//----------------------------CO2-----------------------------------------
	
	public Co2MediumSensor co2Medium = new Co2MediumSensor(this);

//-----------------------------------o2h2--------------------------------------------

	public O2H2Sensor o2h2;
	/**
	 * Stays -1 until a successful 1050 answer or a later mode change, so a get-settings before
	 * then reports -1.
	 */
	private int o2h2Mode = -1;
	
//--------------------------------------------------------------------------------------------------

	
	public ProbesSubSystem(Device<?, ?> device) {
		super(KEY, device);
		MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
			@Override
			public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
				switch (op) {
				case "get-settings":
					ParMap.Builder bld = new ParMap.Builder();
					// The reply map has one entry per registered accessory, keyed by that
					// accessory's key, plus the o2h2 mode entry.
					for (IServerAccessory a : accessories()) {
						@SuppressWarnings({ "rawtypes", "unchecked" })
						ServerAccessoryBase<?,?> srvAcc = (ServerAccessoryBase) a;
						bld.put(srvAcc.getKey(), srvAcc.serialize());
					}
					bld.put("o2h2-mode", o2h2Mode);
					sendPacket(connId, "settings", bld.getMap());
					break;
				case "calib-set":
					handleCalibSet(connId, o);
					break;
				case "calib-action":
					handleCalibAction(connId, o);
					break;
				case "calib-get":
					handleCalibGet(connId, o);
					break;
				// Both operations are accepted but do nothing and send no reply.
				case "calib-start":
				case "calib-end":
					break;
				}
			}
		};
		setMasterHandler(handler);
	}

	public void startup()  throws ModuleException {
		super.startup();
		// The init tracker is reset before the commands are queued, and addInit is called only
		// after the last one.
		init.reset(1);
		// 1050 is queued first, ahead of the o2h2 reads 1140, 1143 and 1141, whose answer handlers
		// dereference the o2h2 field that the 1050 handler assigns.
		sendInitCommand((short) 1050);
		// The false third parameter is the flag the 1140 handler reads at index 2, so this answer
		// is routed to the sensor rather than to a client.
		sendInitCommand((short) 1140, 1, 1, false);
		sendInitCommand((short) 1143);
		sendInitCommand((short) 1141);
		sendInitCommand((short) 1152);
		sendInitCommand((short) 1154);
		sendInitCommand((short) 1251);
		init.addInit();
	}

	
	public void initAnswerHandlers() {


//----------------------------------------------pH-----------------------------------------

		addAnswerHandler((short) 1150, new AnswerHandler<Command>() {
			public void handle(Command answer) {
				ph.handleAccessoryResponse(answer);
			}
		});

		addAnswerHandler((short) 1151, new AnswerHandler<Command>() {
			public void handle(Command answer) {
				// no client connection: measurement, otherwise a reply to a calibration action
				Command cmd = answer.getPeer();
				Object cliConnId = cmd.getClientConnId();
				if( cliConnId == null ) {
					// The raw 1151 reading updates the pH sensor too only when that sensor is in
					// raw-measure mode.
					if( ph.isRawMeasure() ) {
						ph.handleAccessoryResponse(answer);
					}
					// The times are copied before handling so the raw accessory stamps this
					// reading with the pH sensor's timing.
					phRaw.copyLastTimes(ph);
					phRaw.handleAccessoryResponse(answer);
				} else {
					String accKey = ph.getKey();
					if( !answer.isError() ) {
						sendPacket(cliConnId, "calib-action", accKey, answer.getDoubleParam(0));
					} else {
						sendPacket(cliConnId, "#calib-action", accKey, CommandDefs.getError(answer));
					}
				}
			}
		});

		addAnswerHandler((short) 1152, new AnswerHandler<Command>() {
			public void handle(Command answer) {
				// The standard calibration constants are read starting at parameter index 0; the
				// 1154 temperature read below uses the same offset.
				handleHwGetCalibration(ph, "std", answer, 0);
			}
		});

		addAnswerHandler((short) 1153, new AnswerHandler<Command>() {
			public void handle(Command answer) {
				Command cmd = answer.getPeer();
				handleHwSetCalibration(ph, "std", cmd, answer, 0);
			}
		});

		addAnswerHandler((short) 1154, new AnswerHandler<Command>() {
			public void handle(Command answer) {
				handleHwGetCalibration(ph, "temp", answer, 0);
			}
		});

		addAnswerHandler((short) 1155, new AnswerHandler<Command>() {
			public void handle(Command answer) {
				Command cmd = answer.getPeer();
				handleHwSetCalibration(ph, "temp", cmd, answer, 0);
			}
		});

//---------------------------------------------------------------------------------------------------
		addAnswerHandler((short) 1250, new AnswerHandler<Command>() {
			@Override
			public void handle(Command answer) {
				Command cmd = answer.getPeer();
				Object cliConnId = cmd.getClientConnId();
				// A client request is treated as a calibration action only when its parameter 1
				// flag is true; any other answer is a normal measurement.
				if( cliConnId == null || !cmd.getBoolParam(1) ) {
					co2Medium.handleAccessoryResponse(answer);
				} else {
					String accKey = co2Medium.getKey();
					if( !answer.isError() ) {
						sendPacket(cliConnId, "calib-action", accKey, answer.getDoubleParam(0));
					} else {
						sendPacket(cliConnId, "#calib-action", accKey, CommandDefs.getError(answer));
					}
				}
			}
		});

		addAnswerHandler((short) 1251, new AnswerHandler<Command>() {
			public void handle(Command answer) {
				handleHwGetCalibration(co2Medium, "std", answer, 0);
			}
		});

		addAnswerHandler((short) 1252, new AnswerHandler<Command>() {
			public void handle(Command answer) {
				Command cmd = answer.getPeer();
				handleHwSetCalibration(co2Medium, "std", cmd, answer, 0);
			}
		});

//---------o2h2--------------------------------------------------------------------------
		
		addAnswerHandler((short) 1140, new AnswerHandler<Command>() {
			@Override
			public void handle(Command answer) {
				Command cmd = answer.getPeer();
				Object cliConnId = cmd.getClientConnId();
				if( cliConnId == null || !cmd.getBoolParam(2) ) {
					o2h2.handleAccessoryResponse(answer);
				} else {
					String accKey = o2h2.getKey();
					if( !answer.isError() ) {
						sendPacket(cliConnId, "calib-action", accKey, answer.getDoubleParam(0));
					} else {
						sendPacket(cliConnId, "#calib-action", accKey, CommandDefs.getError(answer));
					}
				}
			}
		});

		addAnswerHandler((short) 1050, new AnswerHandler<Command>() {
			@Override
			public void handle(Command answer) {
				if( !answer.isError() ) {
					// The mode from the answer is used both to build the sensor and to set its
					// current mode.
					o2h2Mode = answer.getIntParam(0);
					o2h2 = new O2H2Sensor(ProbesSubSystem.this, o2h2Mode);
					o2h2.setCurrentMode(o2h2Mode);
				} else {
					// On error a sensor is still built with mode 0, so later handlers and
					// registration get an object. Its error text is prefixed with "Mode:", and
					// o2h2Mode keeps its previous value.
					o2h2 = new O2H2Sensor(ProbesSubSystem.this, 0);
					String err = "Mode:" + CommandDefs.getError(answer);
					o2h2.setError(err);
				}
			}
		});

		
		addAnswerHandler((short) 1051, new AnswerHandler<Command>() {
			@Override
			public void handle(Command answer) {
				if( !answer.isError() ) {
					Command cmd = answer.getPeer();
					// The new mode is taken from the request's parameter 0, because the answer
					// only confirms it. It is then broadcast to every connection.
					o2h2Mode = cmd.getIntParam(0);
					sendPacketToAll("o2h2-mode", ProbesSubSystem.this.o2h2Mode);
				}
			}
		});

		addAnswerHandler((short) 1143, new AnswerHandler<Command>() {
			public void handle(Command answer) {
				// Constant index 0 is used as R0, and only when the sensor reports a hardware std
				// calibration.
				double[] result = handleHwGetCalibration(o2h2, "std", answer, 0);
				if( o2h2.isHwCalibrated("std") ) {
					o2h2.setR0(result[0]);
				}
			}
		});

		addAnswerHandler((short) 1144, new AnswerHandler<Command>() {
			public void handle(Command answer) {
				Command cmd = answer.getPeer();
				handleHwSetCalibration(o2h2, "std", cmd, answer, 0);
				if( !answer.isError() ) {
					// After a successful set, R0 is rebuilt from the constants in the request,
					// starting at parameter 0.
					double[] result = ServerAccessoryBase.buildCalibrationConsts(cmd, 0);
					o2h2.setR0(result[0]);
				}
			}
		});

		addAnswerHandler((short) 1141, new AnswerHandler<Command>() {
			public void handle(Command answer) {
				handleHwGetCalibration(o2h2, "temp", answer, 0);
			}
		});

		addAnswerHandler((short) 1142, new AnswerHandler<Command>() {
			public void handle(Command answer) {
				Command cmd = answer.getPeer();
				handleHwSetCalibration(o2h2, "temp", cmd, answer, 0);
			}
		});

//---------events--------------------------------------------------------------------------

		addAnswerHandler((short) 11201, new AnswerHandler<Command>() {
			public void handle(Command answer) {
				// Mode-change events that arrive before init is ready are dropped, so they neither
				// broadcast nor log a warning.
				if( !init.isReady() )
					return;
				// The new polarity mode is broadcast to all connections and recorded as a warning
				// event in the experiment.
				o2h2Mode = answer.getIntParam(0);
				sendPacketToAll("o2h2-mode", ProbesSubSystem.this.o2h2Mode);
				addExperimentEvent(WatchDogEventType.WARNING, "The O2H2 sensor polarity was changed!!!");
			}
		});

	}

	
	//-----------------------------------------------------------------------------

	protected void registerAccessories() {
		addAccessory(ph);
		// The raw pH accessory is registered only when the server has the EXP_RAW feature. Its
		// 1151 answers are handled whether or not it is registered.
		if( Server.hasFeature(Feature.EXP_RAW) )
			addAccessory(phRaw);
		// o2h2 is assigned only by the 1050 answer handler, so registration must run after that
		// answer has been processed.
		addAccessory(o2h2);
		addAccessory(co2Medium);
	}

}
