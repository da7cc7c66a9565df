// Stand-in for the host's psi.bioreactor.core.accessories.AccessoryBase: the shared accessory model
// (key, name, unit, format, range, value, calibration ids, phase types) behind every server and
// client accessory.
package psi.bioreactor.core.accessories;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import psi.bioreactor.core.protocol.EmptyProtocolException;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public abstract class AccessoryBase implements IAccessory {

    private final String key;
    private final String sysKey;
    private String name;
    private String fmtString;
    private final Value scalar;
    private String error;
    private boolean rawMeasure;
    private String controlledBy;
    private String loadedUnit;
    private final Map<String, Integer> calibrationIds = new HashMap<>();

    public AccessoryBase(String key, String sysKey, String name, String unit, String fmtString, double min, double max) {
        this.key = key;
        this.sysKey = sysKey;
        this.name = name;
        this.fmtString = fmtString;
        scalar = new Value(Double.NaN, min, max);
        scalar.setUnit(unit);
    }

    /** The full key of an accessory: its sub-system key and its own key. */
    public static String buildKey(String sysKey, String accKey) {
        return sysKey == null ? accKey : sysKey + "." + accKey;
    }

    public static String appendName(String name, String suffix) {
        return name + suffix;
    }

    /** A pattern of full keys, from a sub-system key pattern and an accessory key pattern. */
    public static Pattern buildPattern(String sysKeyRegex, String accKeyRegex) {
        return Pattern.compile(sysKeyRegex + "\\." + accKeyRegex);
    }

    public abstract EAccessoryType getType();

    public abstract Color getGraphColor();

    public AbstractPhase<?>[] supportedPhaseTypes() {
        return new AbstractPhase<?>[0];
    }

    /** The stages a new protocol starts with: none, or one day of the first phase type allowed. */
    public List<ProtocolStage> defaultStages(boolean makeEmpty, boolean allowConfig) {
        List<ProtocolStage> stages = new ArrayList<>(1);
        if (!makeEmpty) {
            try {
                ProtocolStage stage = new ProtocolStage(this, allowConfig);
                stage.setDuration(86400);
                stages.add(stage);
            } catch (EmptyProtocolException e) {
                // no phase type to start with
            }
        }
        return stages;
    }

    public int getGraphStyle() {
        return 0;
    }

    public double getValue() {
        return scalar.getValue();
    }

    public void setValue(double value) {
        scalar.setValue(value);
    }

    public boolean isOpen() {
        double v = getValue();
        return !Double.isNaN(v) && v != 0;
    }

    public ECalibFunction getCalibFunction(String calibType) {
        return ECalibFunction.NONE;
    }

    public int getMinCalibPoints(String calibType) {
        return 2;
    }

    /** Read at least every 30 s: the pH regulator's 30-second window (PhReg) rests on it. */
    public int getInitialRecordingActionPeriodSec() {
        return 30;
    }

    public String getFmtString() {
        return fmtString;
    }

    public void setFmtString(String fmt) {
        fmtString = fmt;
    }

    public Value getScalar() {
        return scalar;
    }

    /** The text of a classpath resource (a default script), or null where there is none. */
    protected String loadScript(String resourcePath) {
        try (InputStream in = AccessoryBase.class.getResourceAsStream(resourcePath)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public String getKey() {
        return key;
    }

    public String getSysKey() {
        return sysKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return scalar.getUnit();
    }

    public void setUnit(String unit) {
        scalar.setUnit(unit);
    }

    public double getMin() {
        return scalar.getMin();
    }

    public void setMin(double min) {
        scalar.setMin(min);
    }

    public double getMax() {
        return scalar.getMax();
    }

    public void setMax(double max) {
        scalar.setMax(max);
    }

    public String getError() {
        return error;
    }

    public void setError(String err) {
        error = err;
    }

    /** The id of the calibration in use of that type, -1 where none is. */
    public int getCalibrationId(String calibType) {
        return calibrationIds.getOrDefault(calibType, -1);
    }

    public void putCalibrationId(String calibType, int id) {
        calibrationIds.put(calibType, id);
    }

    public boolean isRawMeasure() {
        return rawMeasure;
    }

    public void setRawMeasure(boolean raw) {
        rawMeasure = raw;
    }

    @Override
    public String getControlledBy() {
        return controlledBy;
    }

    /** Marks the accessory as driven by another one (flag true) or frees it. */
    public void setControlledBy(String controller, boolean flag) {
        controlledBy = flag ? controller : null;
    }

    @Override
    public String getLoadedUnit() {
        return loadedUnit;
    }

    @Override
    public void setLoadedUnit(String unit) {
        loadedUnit = unit;
    }

    @Override
    public String toString() {
        return buildKey(sysKey, key);
    }
}
