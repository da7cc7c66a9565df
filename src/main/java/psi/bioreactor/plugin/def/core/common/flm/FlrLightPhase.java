/*
 * Holds one protocol phase's light settings: a measuring level plus one saturation level per
 * saturation light. Settings come from a MeasuringLightBase, from the ParMap packet form, or from
 * JAXB XML. deserialize also accepts an older single-saturation layout. getValue flattens the
 * settings into an array with the measuring level first. copyFrom moves another phase's values
 * into this phase's own entries, which pairs saturations by position. Because of that, the
 * insertion order of the map matters.
 */
package psi.bioreactor.plugin.def.core.common.flm;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = FlrLightPhase.KEY)
public class FlrLightPhase extends AbstractPhase<Number[]> {

    /**
     * Serves both as the XML root element name and as the value of getKey.
     */
    public static final String KEY = "ml";

    private Value measuring;
    /**
     * Keyed by saturation light name, or by "All" or "0", "1", … when loaded from older formats.
     * LinkedHashMap keeps insertion order, and getValue, getSaturationsJaxb and copyFrom pair
     * entries by that order.
     */
    private Map<String, Value> saturations;

    public FlrLightPhase() {
        // Default measuring level is 10, with no saturations.
        measuring = new Value();
        measuring.setValue(10);
        saturations = new LinkedHashMap<>(2);
    }

    /**
     * The light's satLights list must be set beforehand, since a null list makes the for-each
     * throw.
     */
    public FlrLightPhase(MeasuringLightBase light) {
        measuring = new Value(light.getScalar());
        saturations = new LinkedHashMap<>(2);
        for (SaturationLightBase sl : light.getSatLights()) {
            saturations.put(sl.getLightName(), new Value(sl.getScalar()));
        }
    }

    public void deserialize(ParBase info) {
        measuring = new Value(); // reset, since it is not always overwritten
        ParBase measuringObj = info.get("measuring-perc");
        // The value may be a plain number or a full serialized Value.
        if (measuringObj.isNumber())
            measuring.setValue(measuringObj.getDouble());
        else
            measuring.deserialize(measuringObj);

        saturations.clear();
        ParBase oldSaturationObj = info.get("saturation"); // try find in an experiment from older versions
        // Older layout: one saturation for every light, stored under "All" with min and max
        // cleared to NaN.
        if (oldSaturationObj != null) {
            Value saturation = new Value();

            if (oldSaturationObj.isNumber()) {
                saturation.setValue(oldSaturationObj.getDouble());
            } else {
                saturation.deserialize(oldSaturationObj);
                saturation.setMin(Double.NaN);
                saturation.setMax(Double.NaN);
            }
            saturations.put("All", saturation);
        } else {
            // Newer layout: one entry per light name. If neither key is present, saturations stays
            // empty.
            ParBase newSaturationObj = info.get("saturations");
            if (newSaturationObj != null) {
                for (String lightName : newSaturationObj.getKeys()) {
                    Value saturation = new Value();
                    ParBase newVal = newSaturationObj.get(lightName);
                    if (newVal.isNumber()) {
                        saturation.setValue(newVal.getDouble());
                    } else {
                        saturation.deserialize(newVal);
                        saturation.setMin(Double.NaN);
                        saturation.setMax(Double.NaN);
                    }
                    saturations.put(lightName, saturation);
                }
            }
        }
    }

    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        bld.put("measuring-perc", measuring);
        bld.put("saturations", saturations);
        return bld.getMap();
    }

    @Override
    public Number[] getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration) {
        // Length is 1 + number of saturations; with two saturations the result is [measuring,
        // sat1, sat2].
        Number[] ret = new Number[1 + saturations.size()];
        int i = 0;
        ret[i++] = measuring.getValue();
        for (Value saturation : saturations.values())
            ret[i++] = saturation.getValue();
        return ret;
    }

    public double getGraphValue(int timeSec, int durationSec) {
        // A "_dac" unit is shown as a percentage; any other unit is shown as the raw value.
        if ("_dac".equals(measuring.getUnit()))
            return measuring.getValuePerc();
        else
            return measuring.getValue();
    }

    public String getKey() {
        return KEY;
    }

    public String getName() {
        return "On";
    }

    public String getDescription() {
        return getName();
    }


    /**
     * Binding is not supported, so the flag is ignored and isBound stays false.
     */
    public void setBound(boolean bound) {
    }

    public boolean isBound() {
        return false;
    }

    public boolean isConfig() {
        return false;
    }

    public boolean isScripting() {
        return false;
    }


    public Value getMeasuring() {
        return measuring;
    }

    public Set<Map.Entry<String, Value>> saturations() {
        return saturations.entrySet();
    }

//------------------------- JAXB ------------------------------
    private Value getMeasuringJaxb() {
        return measuring;
    }

    @XmlElement(name = "measuring")
    private void setMeasuringJaxb(Value v) {
        measuring = v;
    }

    private Double getSaturationJaxb() {
        return null;
    } // legacy single saturation is only read, never written

    @XmlElement(name = "saturation")
    private void setSaturationJaxb(Double val) {
        // An XML "saturation" element replaces all entries with a single one under key "0", with
        // min 0 and max NaN.
        saturations.clear();
        int i = 0;
        saturations.put(Integer.toString(i++), new Value(val, 0.0, Double.NaN));
    }

    private double[] getSaturationsJaxb() {
        double[] values = new double[saturations.size()];
        int i = 0;
        for (Value v : saturations.values())
            values[i++] = v.getValue();
        return values;
    }

    /**
     * Written as one "light" element per value, in map order. Names are lost, so reading gives
     * keys "0", "1", … with min 0 and max NaN.
     */
    @XmlElementWrapper(name = "saturations")
    @XmlElement(name = "light")
    private void setSaturationsJaxb(double[] values) {
        int i = 0;
        saturations.clear();
        for (double val : values)
            saturations.put(Integer.toString(i++), new Value(val, 0.0, Double.NaN));
    }

    @Override
    public void copyFrom(AbstractPhase<?> jaxb) {
        // Throws ClassCastException for any other phase type.
        FlrLightPhase source = (FlrLightPhase) jaxb;

        boolean isSourceDac = "_dac".equals(source.measuring.getUnit());
        double tVal;
        // A DAC source is converted from percent against this phase's max. Otherwise the value is
        // capped at this phase's max; e.g. source 150 with max 100 gives 100.
        if (isSourceDac) {
            double percVal = source.measuring.getValuePerc();
            tVal = Value.convertPercents(percVal, measuring.getMax());
        } else {
            tVal = Math.min(source.measuring.getValue(), measuring.getMax());
        }
        measuring.setValue(tVal);

        // missing source saturations repeat the last known value
        Iterator<Value> it = source.saturations.values().iterator();
        // If the source has no saturations, every entry here becomes NaN. Extra source entries are
        // ignored, and this phase keeps its own keys.
        double lastVal = Double.NaN;
        for (Value sl : saturations.values()) {
            if (it.hasNext()) {
                lastVal = it.next().getValue();
            }
            sl.setValue(lastVal);
        }
    }

    public double effectiveMin() {
        return Double.NaN;
    }

    public double effectiveMax() {
        return Double.NaN;
    }
}
