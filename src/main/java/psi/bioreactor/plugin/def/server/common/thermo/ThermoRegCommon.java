/*
 * Drives a heater or cooler from the protocol setting and watches it against the subsystem's
 * temperature sensor. Each doAction call turns the protocol value into a target on/off state and
 * intensity, and sends commands only for what changed. It then passes the regulator and sensor to
 * a RegSensDiffChecker. Subclasses supply the device commands. The checker's thresholds come from
 * device config, or from the vessel volume, and users can change them through the UConfig methods.
 */
package psi.bioreactor.plugin.def.server.common.thermo;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.plugin.def.core.common.thermo.ThermoRegBase;
import psi.bioreactor.server.accessories.RegSensDiffChecker;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public abstract class ThermoRegCommon extends ServerAccessoryBase<ThermoRegBase, ThermoSubSystemCommon<?, ?>> {

	/**
	 * Compares this regulator with the subsystem sensor over time. It is built in the constructor
	 * and retuned by applyUConfig.
	 */
	private RegSensDiffChecker diff;

	public ThermoRegCommon(ThermoSubSystemCommon<?, ?> sys) {
		super(new ThermoRegBase(sys.getKey()), sys);
		double volume = getDevice().getProperties().getNumber("_vessel-volume", 0).doubleValue();
		ConfigSession cfg = ConfigSession.getInstance();
		// A diffTimeThreshold below zero, including the default -1, means no value was configured,
		// so the time is derived from the vessel volume instead.
		double diffTemp = cfg.getDeviceAccessoryDoubleProperty(getDevice(), getKey(), "diffValueThreshold", 2f);
		int thTime = cfg.getDeviceAccessoryIntProperty(getDevice(), getKey(), "diffTimeThreshold",
				-1);
		if (thTime < 0) {
			thTime = getThresholdTimeSec(volume);
		}
		diff = new RegSensDiffChecker(this, thTime, diffTemp);
	}

	protected abstract void sendSetIntensityCommand(double intensity, boolean keepState);

	/**
	 * State 0 is off and 1 is on, matching the values doAction computes.
	 */
	protected abstract void sendSetStateCommand(int state);

	@Override
	public Boolean doAction(int upTimeSec) {
		double oldIntensity = getBase().getIntensity();
		double newIntensity = oldIntensity;
		int oldState = getState();
		int newState = oldState;
		boolean intensityChanged = false;
		ProtoConfig config = getProtoConfig();
		// Off clears the intensity to NaN. On keeps the last intensity. A number sets both state
		// and intensity. Any other value leaves the state unchanged, unless a reset is pending.
		if (ProtoConfig.isOff(config)) {
			// off;
			newState = 0;
			newIntensity = Double.NaN;
			intensityChanged = false;
		} else if (ProtoConfig.isOn(config)) {
			// on
			newState = 1;
			intensityChanged = false;
		} else if (config.getValue() instanceof Number) {
			newIntensity = ((Number) config.getValue()).doubleValue();
			if (Double.isNaN(newIntensity)) {
				newState = 0;
			} else {
				newState = 1;
				// An intensity only counts as changed while the target state is on, so a NaN value
				// switches off without sending an intensity.
				intensityChanged = !Value.valuesEqual(newIntensity, oldIntensity, 1);
			}
		}
		intensityChanged |= needReset();
		boolean stateChanged = oldState != newState || needReset();
		// An intensity change is reported only if the regulator was already on. When it is also
		// switching, stateChanged already covers it.
		boolean changed = stateChanged || (oldState == 1 && intensityChanged);
		// if there are changes, send commands and change state
		if (intensityChanged) {
			// The intensity goes out before the state. keepState is false when a state command
			// follows, so the device does not act on the new intensity in its old state.
			sendSetIntensityCommand(newIntensity, !stateChanged);
		}
		if (stateChanged) {
			sendSetStateCommand(newState);
		}
		// The status is taken before checking, so the checker can tell whether the regulator has
		// just crossed between OK and not OK.
		boolean wasOk = diff.isAccessoryOk(this);
		diff.checkAccessory(upTimeSec, getSubSystem().sens, wasOk);
		return changed;
	}

	/**
	 * Steps the difference time by vessel volume. A 30 unit vessel gives 3600 seconds, and the
	 * default volume 0 gives 900.
	 */
	protected int getThresholdTimeSec(double volume) {
		if (volume >= 500) {
			return 7200;
		} else if (volume >= 100) {
			return 7200;
		} else if (volume >= 25) {
			return 3600;
		} else if (volume >= 1) {
			return 1800;
		}
		return 900;
	}

	/**
	 * The range is narrowed to the overlap of the hardware limits and the config limits. For
	 * example, hardware 10 to 60 with default config 0 to 100 gives 10 to 60.
	 */
	public void initialize(double value, double min, double max, int state) {
		getBase().setValue(value);
		ConfigSession cfg = ConfigSession.getInstance();
		double confMin = cfg.getAccessoryDoubleProperty(getKey(), "min", 0);
		double confMax = cfg.getAccessoryDoubleProperty(getKey(), "max", 100);
		// get best from hw spec and config
		getBase().setMin(Math.max(min, confMin));
		getBase().setMax(Math.min(max, confMax));
		getBase().state = state;
	}

	public int getState() {
		return getBase().state;
	}

	/**
	 * While on, the reply goes through the normal accessory response path. While off, an error
	 * reply clears the value to NaN. A good reply clears the error only when handleValueChanged
	 * accepts it.
	 */
	public void handleIntensityChange(Command answer) {
		if (getState() == 1) {
			handleAccessoryResponse(answer);
		} else {
			boolean isError = answer != null && answer.isError();
			if (isError) {
				String err = CommandDefs.getError(answer);
				setError(err);
				setValue(Double.NaN);
			} else {
				if (handleValueChanged(answer, 0)) {
					setError(null);
				}
			}
		}
	}

	@Override
	public AccessoryConfig buildUConfig() {
		// The time threshold is offered from 1 to 36000 seconds, which is ten hours.
		return super.buildUConfig()
				.addUConfig("diffTimeThreshold", diff.getTimeThresholdSec(), 1, 10 * 60 * 60,
						null, "In seconds")
				.addUConfig("diffValueThreshold", diff.getValuDiffThreshold(), 0, Double.POSITIVE_INFINITY);
	}

	@Override
	public void applyUConfig(AccessoryConfig accConfig) {
		super.applyUConfig(accConfig);
		// The casts assume the UConfig stores the time as an Integer and the value as a Double,
		// matching the defaults built above.
		Integer ivalue = (Integer) accConfig.getValue("diffTimeThreshold");
		if (ivalue != null) {
			diff.setTimeThresholdSec(ivalue);
		}
		Double dvalue = (Double) accConfig.getValue("diffValueThreshold");
		if (dvalue != null) {
			diff.setValuDiffThreshold(dvalue);
		}
	}

}
