/*
 * Implements the server side of an actinic light on one channel, turning protocol values into DAC
 * or calibrated-intensity commands and folding device answers back into the shared base state.
 * doAction decides what changed and applyAction sends the intensity before the state;
 * handleValueChanged maps each confirmed command back to intensity or on/off, converting between
 * percent and raw DAC as the unit demands. The unit switches between "%" and "µE" depending on
 * whether the "std" hardware calibration has any nonzero constant. Calibration constants are
 * written to the device reversed, with the channel in front, both on calibration changes and on
 * restoring a device backup.
 */
package psi.bioreactor.plugin.def.server.common.lights;

import psi.bioreactor.core.accessories.Light;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.IDeviceMessage;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.core.scripting.calibration.Calibrator;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.plugin.def.core.common.lights.ActinicLightBase;
import psi.bioreactor.server.accessories.ISuspendableAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;
import psi.bioreactor.server.live.DeviceSubSystem;

/** Base class for actinic lights
 * 
 * Supports HW calibration; intensity is set either in percents of the DAC range
 * or in calibrated units
 * 
 */
public abstract class ActinicLightCommon<T extends ActinicLightsSubSystemCommon>
        extends ServerAccessoryBase<ActinicLightBase,T>
        implements ISuspendableAccessory, Light {

    /**
     * Command ids taken from the subsystem in the constructor; the DAC percent and DAC absolute
     * ids may be null, and each use checks for that.
     */
    protected ActinicLightsCmdIds cmdIds;

    protected static String buildName(String lightName, ActinicLightsSubSystemCommon sys) {
        // Appends the subsystem's accessory name suffix so lights of different subsystems get
        // distinct names.
        return ActinicLightBase.buildName(lightName) + sys.getAccessoryNameSuffix();
    }

    protected static String buildExtName(String lightName, ActinicLightsSubSystemCommon sys) {
        return ActinicLightBase.buildExtName(lightName) + sys.getAccessoryNameSuffix();
    }
    
    public ActinicLightCommon(ActinicLightBase base, T sys) {
        super(base, sys);
        cmdIds = sys.getCmdIds();
    }

    /**
     * Any unit ending in "%" compares intensities with precision 1, all others with precision 0.
     */
    private int getPrecision() {
        if (getUnit().endsWith("%")) {
            return 1;
        }
        return 0;
    }
    
    public void sendInitCommands(DeviceSubSystem sys) {
        // Reads the settings first and the calibration second for this light's channel.
        sys.sendInitCommand(cmdIds.GET_LIGHT_SETTINGS, getChannel());
        sys.sendInitCommand(cmdIds.GET_LIGHT_CALIBRATION, getChannel());
    }

    public Boolean doAction(int upTimeSec) {
        double oldIntensity = getBase().getValue();
        double newIntensity = oldIntensity;
        boolean oldIsOn = isOn();
        boolean newIsOn = oldIsOn;
        boolean intensityChanged = false;
        boolean onChanged;
        boolean changed;
        ProtoConfig config = getProtoConfig();
        if (ProtoConfig.isOff(config)) {
            newIsOn = false;
            // Turning off does not count as an intensity change; newIntensity is taken from the
            // base only to keep a defined value.
            newIntensity = getBase().getIntensity();
            intensityChanged = false;
        } else if (ProtoConfig.isOn(config)) {
            newIsOn = true;
            intensityChanged = false;
        } else if (config.getValue() instanceof Number) {
            newIntensity = ((Number) config.getValue()).doubleValue(); 
            if (Double.isNaN(newIntensity)) {
                // A NaN protocol value switches the light off and leaves intensityChanged false.
                newIsOn = false;
            } else {
                // Zero or a negative value means off. For example, a light that is off receiving
                // 50 gives newIsOn true and onChanged true, so both commands are sent.
                newIsOn = newIntensity > 0;
                intensityChanged = !Value.valuesEqual(newIntensity, oldIntensity, getPrecision());
            }
        }
        
        // a pending reset forces both intensity and state to be resent
        intensityChanged |= needReset();

        onChanged = oldIsOn != newIsOn || needReset();
        // An intensity change while the light was off is not reported as a change, though
        // applyAction still sends it.
        changed = onChanged || (oldIsOn && intensityChanged);
        applyAction(changed, intensityChanged, onChanged, newIntensity, newIsOn);
        return changed;
    }
    
    protected void applyAction(boolean changed, boolean intensityChanged, boolean onChanged,
            double newIntensity, boolean newIsOn) {
        if (intensityChanged) {
            Short cmdId;
            // Percent units prefer the DAC percent command; without it the percentage is converted
            // to an absolute DAC value against dacMax and the absolute command is used.
            if (getUnit().endsWith("%")) {
                cmdId = cmdIds.SET_LIGHT_DAC_PERC;
                if (cmdId == null) {
                    newIntensity = Value.convertPercents(newIntensity, getBase().getDacMax());
                    cmdId = cmdIds.SET_LIGHT_DAC_ABS;
                }
            } else {
                cmdId = cmdIds.SET_LIGHT_INTENSITY;
            }
            if (cmdId == null) {
                throw new IllegalStateException();                            
            }
            // When the state also changes, the intensity goes out through sendIgnoredCommand and
            // the state command that follows goes through sendActionCommand; otherwise the
            // intensity itself is the action command.
            if (onChanged) {
                sendIgnoredCommand(cmdId, getChannel(), newIntensity);
            } else {
                sendActionCommand(cmdId, getChannel(), newIntensity);
            }
        }
        if (onChanged) {
            sendActionCommand(cmdIds.SET_LIGHT_STATE, getChannel(), newIsOn);
        }
    }

    /**
     * Parses accessory-specific light settings from the device answer
     */
    public abstract void initializeSettings(Command answer);
    
    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer,
                                      int timeTenths) {
        IDeviceMessage cmd = answer.getPeer();
        // Parameter 1 of each set command is the value after the channel, so the stored value is
        // taken from the command sent, not from the answer.
        short cmdId = ((Number)cmd.getId()).shortValue();
        if (cmdId == cmdIds.SET_LIGHT_INTENSITY) {
            double ue = cmd.getDoubleParam(1); 
            setIntensity(ue);
        } else if (cmdId == cmdIds.SET_LIGHT_STATE ) {
            setOn(cmd.getBoolParam(1));
        } else if (cmdIds.SET_LIGHT_DAC_PERC != null && cmdId == cmdIds.SET_LIGHT_DAC_PERC) {
            double dacPerc = cmd.getDoubleParam(1);
            boolean isPerc = getUnit().endsWith("%");
            if (isPerc) {
                setIntensity(dacPerc);
            } else {
                // Non-percent units need a raw DAC value for calibration. For example, dacMax 1000
                // and 25% give 250, which is then calibrated.
                double dacAbs = (dacPerc * getBase().getDacMax()) / 100d;
                setIntensity(calibrateRawValue(dacAbs));
            }
        } else if (cmdIds.SET_LIGHT_DAC_ABS != null && cmdId == cmdIds.SET_LIGHT_DAC_ABS) {
            double dacAbs = cmd.getDoubleParam(1);
            boolean isPerc = getUnit().endsWith("%");
            if (isPerc) {
                // With dacMax 1000, a raw 250 is stored as 25%.
                double dacPerc = (dacAbs * 100) / getBase().getDacMax();
                setIntensity(dacPerc);
            } else {
                setIntensity(calibrateRawValue(dacAbs));
            }
        }
        return true;
    }

    public int getChannel() {
        return getBase().getChannel();
    }

    public String getLightName() {
        return getBase().getLightName();
    }

    public boolean isOn() {
        return getBase().isOn();
    }

    public void setOn(boolean on) {
        getBase().setOn(on);
    }

    public void setIntensity(double intensity) {
        getBase().setIntensity(intensity);
    }
    
    /**
     * Counts as calibrated only when a calibrator exists and at least one of its constants is
     * nonzero.
     */
    public boolean isHwCalibrated(String type) {
        Calibrator c = getCurrentCalib(type);
        double[] result = c == null ? null : c.funcConsts();
        if (result != null) {
            for (double n : result) {
                if (n != 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public void handleHwCalibrationChanged(String calibType) {
        if ("std".equals(calibType)) {
            // Only the "std" type affects the unit and maximum; other types are ignored.
            boolean isPerc = !isHwCalibrated(calibType);
            
            String oldUnit = getUnit();
            double oldMax = getMax();
            
            if (isPerc) {
                setMax(100);
                setUnit("%");
            } else {
                Calibrator calib = getCurrentCalib(calibType);
                // The maximum is the calibrated value of the full DAC range, clamped at 0 so a
                // negative result cannot become the maximum.
                setMax(Math.max(0, calib.calibrate(getBase().getDacMax())));
                setUnit("µE");
            }
            // Clients are notified only when the maximum or the unit actually changed.
            if (Double.compare(oldMax, getMax()) != 0 || !oldUnit.equals(getUnit())) {
                notifyAccChangedToClients();
            }
        }
    }
    
    protected Calibrator createCalibrator(String calibType, double[] hwFuncConsts) {
        return new Calibrator(getCalibFunction(calibType), hwFuncConsts, true);
    }
    
    protected void sendSetCalibConstsCommand(Object connId, ServerAccessoryCalibration calib) {
        // The device receives the constants in reversed order after the channel, which fills slot
        // 0 of the argument array.
        double[] c = calib.funcConstsReversed();
        Object[] args = ServerAccessoryCalibration.copyToObjArray(1, c);
        args[0] = getChannel();
        sendSetCalibConstsCommand(connId, cmdIds.SET_LIGHT_CALIBRATION, args);
    }
    
    public void sendCalibAction(Object connId, ParBase o) {
        // The parameter is a raw DAC value; the light is switched on first so the calibration
        // point is emitted.
        double dacAbs = o.getDouble();
        DeviceSubSystem sys = getSubSystem();
        sys.sendCommand(cmdIds.SET_LIGHT_STATE, getChannel(), true);
        if (cmdIds.SET_LIGHT_DAC_PERC != null) {
            // Converts raw to percent of dacMax, for example 250 of 1000 gives 25.
            double dacPerc = dacAbs / (getBase().getDacMax() / 100d);
            sys.sendClientCommand(connId, cmdIds.SET_LIGHT_DAC_PERC, getChannel(), dacPerc);
        } else if (cmdIds.SET_LIGHT_DAC_ABS != null) {
            sys.sendClientCommand(connId, cmdIds.SET_LIGHT_DAC_ABS, getChannel(), dacAbs);
        } else {
            throw new IllegalStateException("No such command SET_LIGHT_DAC_*");
        }
    }
    
    @Override
    public ServerAccessoryCalibration createCalibration(String calibType) {
        switch (calibType) {
        case "std":
            return new ServerAccessoryCalibration(this, calibType);
        default:
            throw new IllegalArgumentException("Unsupported calibration type: " + calibType);
        }
    }
    
    public void handleIntensityChange(Command answer) {
        // While on, the answer goes through the generic accessory response handling. While off, an
        // error is stored directly, or the value is applied and any previous error is cleared.
        if (isOn()) {
            handleAccessoryResponse(answer);
        } else {
            boolean isError = answer.isError();
            if (isError) {
                String err = CommandDefs.getError(answer);
                setError(err);
            } else {
                if (handleValueChanged(answer, 0)) setError(null);
            }
        }
    }
    
    protected void setUnit(String unit) {
        getBase().setUnit(unit);
    }
    
    public void restoreHwBackup(String target) {
        // Only the "Device" target is acted on; any other target returns without doing anything.
        if (!"Device".equals(target)) {
            return;
        }
        restoreHwBackupLog();
        Calibrator cal = getCurrentCalib("std");
        // Without a "std" calibrator nothing is resent; otherwise its constants are sent in the
        // same layout as sendSetCalibConstsCommand, with no connection id.
        if (cal != null) {
            double[] c = cal.funcConstsReversed();
            Object[] args = ServerAccessoryCalibration.copyToObjArray(1, c);
            args[0] = getChannel();
            sendSetCalibConstsCommand(null, cmdIds.SET_LIGHT_CALIBRATION, args);
        }
    }
}
