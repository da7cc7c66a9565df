package psi.bioreactor.plugin.def.core.common.lights;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.Light;
import psi.bioreactor.core.accessories.Lights;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.protocol.ConstantPhase;
import psi.bioreactor.core.protocol.LinearPhase;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.protocol.SinePhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

/**
 * Light regulator.
 */
public class ActinicLightBase extends AccessoryBase implements Light, PacketSerializable {
    private static String testScript;

    /** name */
    private String lightName;

    /** DAC/PWM channel for regulation */
    private int channel;
    /** color of the plot curve */
    private Color color;
    /** internal on/off state */
    private boolean isOn;
    /** maximum value possible to be sent to the DAC */
    private int maxDac;


    // ---------------------------------------------------
    // Accessory implementation
    // ---------------------------------------------------

    /**
     * Builds an actinic light accessory name.
     */
    public static String buildName(String lightName) {
        return "Actinic light " + lightName;
    }

    /**
     * Builds an external light accessory name.
     */
    public static String buildExtName(String lightName) {
        return "External light " + lightName;
    }

    /**
     * Create an actinic light. The name of the accessory is automatically determined.
     *
     * @param lightName light name
     * @param sysKey    identifier in the system
     * @param channel   channel in the system
     * @param maxDac    maximum DAC value
     */
    public ActinicLightBase(String lightName, String sysKey, int channel, int maxDac) {
        this(lightName, sysKey, buildName(lightName), channel, maxDac);
    }

    /**
     * Create an actinic light.
     *
     * @param lightName  light name
     * @param sysKey     identifier in the system
     * @param accessName accessory name
     * @param channel    channel in the system
     * @param maxDac     maximum DAC value
     */
    public ActinicLightBase(String lightName, String sysKey, String accessName, int channel, int maxDac) {
        super("light-" + lightName, sysKey, accessName, "_dac", "0.##", 0, Double.NaN);
	    this.channel = channel;
        color = Lights.getColor(lightName);
        this.lightName = lightName;
        this.maxDac = maxDac;
        // default intensity: 0
        super.setValue(0);
    }


    // ---------------------------------------------------
    // Getters / setters
    // ---------------------------------------------------

    /**
     * Gets internal light intensity.
     */
    public double getIntensity() {
        return super.getValue();
    }

    /**
     * Sets internal light intensity.
     */
    public void setIntensity(double intensity) {
        super.setValue(intensity);
    }

    /**
     * @return the on
     */
    public boolean isOn() {
        return isOn;
    }

    /**
     * @param on the on to set
     */
    public void setOn(boolean on) {
        this.isOn = on;
    }

    @Override
    public double getValue() {
        return isOn ? getIntensity() : Double.NaN;
    }

    @Override
    public void setValue(double val) {
        if (Double.isNaN(val) || val <= 0) {
            setOn(false);
        } else {
            setOn(true);
            setIntensity(val);
        }
    }

    // ---------------------------------------------------
    // Serializable implementation
    // ---------------------------------------------------

    @Override
    public void deserialize(ParBase data) {
        channel = data.get("channel").getInt();
        setName(data.get("label").getString());
        setIntensity(data.get("intensity").getDouble());
        setOn(data.get("on").getBool());
        setMax(data.get("max").getDouble());
        setMin(0);
        setUnit(data.get("unit").getString());
        setRawMeasure(data.get("raw").getBool());
        putCalibrationId("std", data.get("calibId").getInt());
    }

    @Override
    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        bld.put("key", getKey());
        bld.put("name", lightName);
        bld.put("label", getName());
        bld.put("channel", channel);
        bld.put("intensity", getIntensity());
        bld.put("on", isOn());
        bld.put("max", getMax());
        bld.put("unit", getUnit());
        bld.put("raw", isRawMeasure());
        bld.put("calibId", getCalibrationId("std"));
        return bld.getMap();
    }


    // ---------------------------------------------------
    // Protocol implementation
    // ---------------------------------------------------

    @Override
    public EAccessoryType getType() {
        return EAccessoryType.REGULATOR;
    }

    @Override
    public AbstractPhase<?>[] supportedPhaseTypes() {
        // scripting phase uses the default light script
        if (testScript == null) {
            testScript = loadScript("/scripts/default/light.js");
        }
        Value scalar = getScalar();
        return new AbstractPhase[]{
            new OffPhase(),
            new ConstantPhase(scalar),
            new LinearPhase(scalar),
            new SinePhase(scalar),
            new ScriptPhase(testScript)
        };
    }


    // ---------------------------------------------------
    // Light implementation
    // ---------------------------------------------------

    @Override
    public Color getGraphColor() {
        return color;
    }

    @Override
    public int getChannel() {
        return channel;
    }

    @Override
    public String getLightName() {
        return lightName;
    }

    @Override
    public int getDacMax() {
        return maxDac;
    }

    @Override
    public String getRawUnit() {
        return "%";
    }


    // ---------------------------------------------------
    // CalibrationTarget
    // ---------------------------------------------------

    @Override
    public ECalibFunction getCalibFunction(String calibType) {
        switch (calibType) {
            case "std":
                return ECalibFunction.POLY2;
        }
        throw new IllegalArgumentException(calibType);
    }

    @Override
    public int getMinCalibPoints(String calibType) {
        switch (calibType) {
            case "std":
                return 5;
        }
        throw new IllegalArgumentException(calibType);
    }
}
