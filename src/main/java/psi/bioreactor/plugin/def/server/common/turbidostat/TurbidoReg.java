/*
 * Keeps a culture's optical density near a set point by switching an inflow accessory on and off.
 * Each doAction call finds the flow accessory and the OD sensor in the group by key, and records
 * an error when either is unusable. It reads the set point band and compares the sensor reading
 * with it to decide the pumping field. regulateFlow then applies that decision if this regulator
 * controls the pump. The TurbidostatSubSystem sets the keys, and setInFlowReg hands control
 * between pumps.
 */
package psi.bioreactor.plugin.def.server.common.turbidostat;

import java.util.logging.Logger;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.accessories.SensorAvgConfig;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.core.common.turbidostat.TurbidoRegBase;
import psi.bioreactor.server.accessories.RegSensDiffChecker;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.live.Group;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public class TurbidoReg extends ServerAccessoryBase<TurbidoRegBase, TurbidostatSubSystem> {

	private static final Logger logger = Logger.getLogger(TurbidoReg.class.getName());

	// config
	// -----------------------------------------------------------

	private String sensKey;
	private String inFlowKey;
	private boolean hasFlowAcc = true;
	private boolean hasSensAcc = true;
	/**
	 * The off threshold is the set point minus this fraction of it. For example, a set point of
	 * 1.0 with range 0.02 switches off at 0.98.
	 */
	private double range = 0.02; // 2% from set point to shutoff
	private RegSensDiffChecker diff;

	// internals
	// -----------------------------------------------------------

	private Boolean pumping;

	public TurbidoReg(TurbidostatSubSystem sys) {
		super(new TurbidoRegBase(sys.getKey(), sys.getName(), sys.getSysIdx()), sys);
		ConfigSession cfg = ConfigSession.getInstance();
		range = cfg.getDeviceAccessoryDoubleProperty(getDevice(), getKey(), "range", range);
		double diffOD = cfg.getDeviceAccessoryDoubleProperty(getDevice(), getKey(), "diffValueThreshold", 1f);
		int thTime = cfg.getDeviceAccessoryIntProperty(getDevice(), getKey(), "diffTimeThreshold",
				3600);
		diff = new RegSensDiffChecker(this, thTime, diffOD);
	}

	/**
	 * controllAccessory is called on every lookup, including the lookup setInFlowReg makes just
	 * before releasing the old pump.
	 */
	private ServerAccessoryBase<?, ?> queryFlowAcc() {
		Group group = getGroup();
		if (group == null) {
			return null;
		}
		ServerAccessoryBase<?, ?> acc = group.getAccessory(inFlowKey);
		controllAccessory(acc, false, true);
		return acc;
	}

	private ServerAccessoryBase<?, ?> querySensAcc(String key) {
		Group group = getGroup();
		if (group == null) {
			return null;
		}
		return group.getAccessory(key);
	}

	/**
	 * Returns true the first time the accessory goes missing while a protocol value is set, and
	 * logs it once. Later cycles return false. It returns null when the accessory is usable, or
	 * when no protocol value is set, so no error is raised then.
	 */
	private Boolean configureFlowAcc(ServerAccessoryBase<?, ?> flowAcc, Object config) {
		if (flowAcc == null || flowAcc.hasError() || !flowAcc.getDevice().isAlive()) {
			if (config != null) {
				if (hasFlowAcc) {
					hasFlowAcc = false;
					logger.warning(getSubSystem().path().toString() + ": no accessory '" + inFlowKey + "' available");
					return true;
				} else {
					return false;
				}
			} else {
				hasFlowAcc = false;
				return null;
			}
		}
		if (!hasFlowAcc) {
			if (config != null) {
				logger.info(getSubSystem().path().toString() + ": accessory is available " + inFlowKey);
			}
			hasFlowAcc = true;
		}
		return null;
	}

	private Boolean configureSensAcc(ServerAccessoryBase<?, ?> sensAcc, Object config, int upTimeSec) {
		Boolean ret = null;
		// The sensor must be alive and have a measurement within wasMeasured's window of 300. A
		// stale reading counts the same as a missing sensor.
		if (sensAcc == null || !sensAcc.isAlive() || !sensAcc.wasMeasured(upTimeSec, 300)) {
			if (config != null) {
				if (hasSensAcc) {
					hasSensAcc = false;
					logger.warning(getSubSystem().path().toString() + ": no OD sensor '" + sensKey + "' available");
					ret = true;
				} else {
					ret = false;
				}
			} else {
				hasSensAcc = false;
			}
		} else {
			if (!hasSensAcc) {
				if (config != null) {
					logger.info(getSubSystem().getName() + ": OD sensor '" + sensKey + "' is available");
				}
				hasSensAcc = true;
			}
		}
		return ret;
	}

	protected void regulateFlow(ServerAccessoryBase<?, ?> flowAcc, int upTimeSec) {
		if (flowAcc != null) {
			String controller = flowAcc.getControlledBy();
			// Only drives the pump while this regulator is its controller. A pump taken over
			// elsewhere is left alone.
			if (getKey().equals(controller)) {
				if (pumping != null) {
					ProtoConfig cfg = pumping ? ProtoConfig.ON : ProtoConfig.OFF;
					flowAcc.setRunningProtoConfig(cfg);
				}
				flowAcc.doActionWrapper(upTimeSec);
			}
		}
	}

	/**
	 * A decision is only kept when there is a pump to apply it to.
	 */
	protected void setFlowConfig(IServerAccessory flowAcc, Boolean pumpOn) {
		if (flowAcc != null) {
			this.pumping = pumpOn;
		} else {
			pumping = null;
		}
	}

	@Override
	public Boolean doAction(int upTimeSec) {
		// Cleared first so the result reflects only this cycle's readings.
		pumping = null; // reset before computation
		Object config = getProtoConfigValue();
		boolean errChanged = false;
		double currRegVal = getValue();
		int errCount = 0;
		ServerAccessoryBase<?, ?> flowAcc = queryFlowAcc();
		Boolean fret = configureFlowAcc(flowAcc, config);
		// A missing flow accessory takes priority. A missing sensor sets its own error only when
		// the flow error did not, but it always forces pumping off.
		if (fret != null) {
			errCount++;
			errChanged = setError("No flow accessory");
		}
		ServerAccessoryBase<?, ?> odSensAcc = querySensAcc(sensKey);
		Boolean sret = configureSensAcc(odSensAcc, config, upTimeSec);
		if (sret != null) {
			if (errCount == 0) {
				errChanged = setError("No OD sensor");
				errCount++;
			}
			setFlowConfig(flowAcc, false);
		}
		if (errCount == 0) {
			errChanged = setError(null);
		}
		double turbidoRegOn = Double.NaN;
		double turbidoRegOff = 0;
		// The set point is read only when the flow check returned null. A number array is [off,
		// on]. A single number is the on level, with off derived from range. Anything else leaves
		// the on level NaN, which means the regulator is off.
		if (fret == null) {
			if (config instanceof Number[]) {
				turbidoRegOff = ((Number[]) config)[0].doubleValue();
				turbidoRegOn = ((Number[]) config)[1].doubleValue();
			} else if (config instanceof Number) {
				turbidoRegOn = ((Number) config).doubleValue();
				turbidoRegOff = turbidoRegOn - turbidoRegOn * range;
			} else {
				turbidoRegOff = 0;
			}
		}
		boolean changed = false;
		if (Double.isNaN(turbidoRegOn)) {
			setFlowConfig(flowAcc, false);
			if (odSensAcc != null) {
				// Reporting period -1 for the sensor while idle, and 0 while regulating.
				odSensAcc.setReportingPeriod(-1);
			}
			// When idle, a change is reported only if the previous value was a set point.
			changed = !Double.isNaN(currRegVal);
		} else {
			// take control of flow accessory and leave it to regulator
			controllAccessory(flowAcc, false, false);
			// regulate
			double odSensVal = Double.NaN;
			if (odSensAcc != null) {
				odSensAcc.setReportingPeriod(0);
				SensorAvgConfig sensorConfig = getSubSystem().sensorConfig;
				// Mode 0 uses the latest reading. Modes 1 and 2 use a weighted average over a
				// count of measures or over a number of seconds. Any other mode leaves NaN, which
				// stops the pump.
				switch (sensorConfig.mode) {
				case 0:
					odSensVal = odSensAcc.getValue();
					break;
				case 1:
					odSensVal = odSensAcc.getWeightedAvgValue(sensorConfig.measures, sensorConfig.weight);
					break;
				case 2:
					odSensVal = odSensAcc.getWeightedAvgValue(sensorConfig.seconds, sensorConfig.weight);
					break;
				}
			}
			if (Double.isNaN(odSensVal)) {
				setFlowConfig(flowAcc, false);
			} else {
				// Between the off and on levels pumping stays null, so the pump keeps its previous
				// state. This gap gives hysteresis.
				if (odSensVal > turbidoRegOn) {
					setFlowConfig(flowAcc, true);
				} else if (odSensVal <= turbidoRegOff) {
					setFlowConfig(flowAcc, false);
				}
			}
			// An error change marks the regulator changed only while a set point is active.
			changed = errChanged || !Value.valuesEqual(currRegVal, turbidoRegOn, 3);
		}
		// needReset is overridden to false below, so this never forces a change.
		changed |= needReset();
		if (changed) {
			setValue(turbidoRegOn);
			handleAccessoryChange(true, currRegVal);
			needReset(false);
		}
		regulateFlow(flowAcc, upTimeSec);
		boolean wasOk = diff.isAccessoryOk(this);
		diff.checkAccessory(upTimeSec, odSensAcc, wasOk);
		return changed;
	}

	public boolean isPumping() {
		// Pumping is reported only when the last decision was on and the OD sensor is currently
		// usable.
		return pumping != null && pumping && hasSensAcc;
	}

	@Override
	public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
		// do nothing
		return true;
	}

	@Override
	public void handleValueUpdate(int timeTenths) {
		// do nothing
	}

	void setOdSensor(String odKey) {
		sensKey = odKey;
	}

	String getOdSensor() {
		return sensKey;
	}

	public String getInFlowReg() {
		return inFlowKey;
	}

	/**
	 * The old pump is released, set OFF and run once at the experiment's current duration so it
	 * stops right away. The new pump is then taken over and run the same way. There is no
	 * experiment-time run when no experiment subsystem exists.
	 */
	void setInFlowReg(String regKey) {
		// disconnect previous accessory configuration
		if (inFlowKey != null) {
			ServerAccessoryBase<?, ?> flowAcc = queryFlowAcc();
			if (flowAcc != null) {
				synchronized (flowAcc) {
					releaseAccessory(flowAcc, false, true);
					flowAcc.setRunningProtoConfig(ProtoConfig.OFF);
					LiveExperimentSubSystem expSys = getDevice().getGroup().getExperimentSys();
					if (expSys != null) {
						int upTimeSec = expSys.getDurationSec();
						flowAcc.doActionWrapper(upTimeSec);
					}
				}
			}
		}
		// set new accessory and configure
		inFlowKey = regKey;
		if (inFlowKey != null) {
			ServerAccessoryBase<?, ?> flowAcc = queryFlowAcc();
			if (flowAcc != null) {
				synchronized (flowAcc) {
					controllAccessory(flowAcc, true, true);
					LiveExperimentSubSystem expSys = getDevice().getGroup().getExperimentSys();
					if (expSys != null) {
						int upTimeSec = expSys.getDurationSec();
						flowAcc.doActionWrapper(upTimeSec);
					}
				}
			}
		}
	}

	public void setRange(double newRange) {
		range = newRange;
	}

	public double getRange() {
		return range;
	}

	@Override
	public void needReset(boolean val) {
		// do nothing
	}

	@Override
	public boolean needReset() {
		return false;
	}

	@Override
	public AccessoryConfig buildUConfig() {
		return super.buildUConfig().addUConfig("range", range, 0d, 1d, null,
				"Turn on/turn off difference. Default 0.02");
	}

	@Override
	public void applyUConfig(AccessoryConfig accConfig) {
		super.applyUConfig(accConfig);
		Double dvalue = (Double) accConfig.getValue("range");
		if (dvalue != null) {
			range = dvalue;
		}
	}

}
