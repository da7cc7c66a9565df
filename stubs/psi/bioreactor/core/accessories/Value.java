// Stand-in for the host's psi.bioreactor.core.accessories.Value: a scalar value with its range and
// unit; the parameter of constant, linear and sine phases and part of packets and saved protocols.
package psi.bioreactor.core.accessories;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;

@XmlAccessorType(XmlAccessType.NONE)
public class Value implements PacketSerializable {

    @XmlElement
    private double value = Double.NaN;
    @XmlElement
    private double min = Double.NaN;
    @XmlElement
    private double max = Double.NaN;
    @XmlElement
    private String unit;

    public Value() {
    }

    public Value(Value other) {
        this(other.value, other.min, other.max);
        unit = other.unit;
    }

    public Value(String unit) {
        this.unit = unit;
    }

    public Value(double value, double min, double max) {
        this.value = value;
        this.min = min;
        this.max = max;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double v) {
        value = v;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /** The unit shown to a user: internal units ("_dac", "_onoff", "_raw_...") show as a percent or nothing. */
    public String getUserUnit() {
        if (unit == null)
            return "";
        if (unit.equals("_dac"))
            return "%";
        return unit.startsWith("_") ? "" : unit;
    }

    /** The value as a percent of its maximum. */
    public double getValuePerc() {
        return convertIntensity(value, max);
    }

    /** A percent of max as a value. */
    public static double convertPercents(double perc, double max) {
        return perc * max / 100d;
    }

    /** A value as a percent of max. */
    public static double convertIntensity(double value, double max) {
        return value * 100d / max;
    }

    /** Whether a and b are the same when rounded to the given number of decimal digits. */
    public static boolean valuesEqual(double a, double b, int precisionDigits) {
        return valuesCompare(a, b, precisionDigits) == 0;
    }

    /** Compares a and b rounded to the given number of decimal digits; NaN equals NaN. */
    public static int valuesCompare(double a, double b, int precisionDigits) {
        if (Double.isNaN(a) || Double.isNaN(b))
            return Boolean.compare(!Double.isNaN(a), !Double.isNaN(b));
        double scale = Math.pow(10, precisionDigits);
        return Long.compare(Math.round(a * scale), Math.round(b * scale));
    }

    public void serializeInt(ParMap.Builder bld) {
        bld.put("value", value);
        bld.put("min", min);
        bld.put("max", max);
        bld.put("unit", unit);
    }

    @Override
    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        serializeInt(bld);
        return bld.getMap();
    }

    @Override
    public void deserialize(ParBase p) {
        if (p.isNumber()) {
            value = p.getDouble();
            return;
        }
        value = number(p.get("value"), value);
        min = number(p.get("min"), min);
        max = number(p.get("max"), max);
        ParBase u = p.get("unit");
        if (u != null)
            unit = u.getString();
    }

    private static double number(ParBase p, double def) {
        return (p == null || p.isNull()) ? def : p.getDouble();
    }

    @Override
    public String toString() {
        return value + (unit == null ? "" : " " + unit);
    }
}
