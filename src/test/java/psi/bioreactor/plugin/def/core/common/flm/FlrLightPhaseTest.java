/*
 * Tests the fluorescence light phase, whose value is one array: the measuring-light level followed
 * by one number per saturation light. phase() builds a measuring light with a 0-100 range and
 * saturation lights s0, s1 and so on with a 0-1000 range, then wraps it. value() reads that array
 * with a null context and zero times. The tests cover XML round trips, including a legacy
 * single-saturation element, and packet round trips, including older and newer map shapes. They
 * also cover copyFrom between lights with different units and saturation counts.
 */
package psi.bioreactor.plugin.def.core.common.flm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;

class FlrLightPhaseTest {

    static FlrLightPhase phase(double measuring, double... saturations) {
        MeasuringLightBase ml = new MeasuringLightBase("blue", "flm");
        ml.initialize(measuring, 0, 100);
        // Saturations are added in argument order, which is the order their numbers follow the
        // measuring level in value().
        List<SaturationLightBase> sats = new java.util.ArrayList<>();
        for (int i = 0; i < saturations.length; i++) {
            SaturationLightBase sl = new SaturationLightBase("s" + i, ml, "flm");
            sl.initialize(saturations[i], 0, 1000);
            sats.add(sl);
        }
        // Attached only after all saturation lights exist, each already built against ml.
        ml.setSatLights(sats);
        return new FlrLightPhase(ml);
    }

    static Number[] value(FlrLightPhase p) {
        return p.getValue(null, null, 0, 0);
    }

    @Test
    void savedToXmlAndReadBackKeepsMeasuringAndSaturations() throws Exception {
        JAXBContext ctx = JAXBContext.newInstance(FlrLightPhase.class);
        StringWriter xml = new StringWriter();
        ctx.createMarshaller().marshal(phase(25, 700, 900), xml);

        FlrLightPhase back = (FlrLightPhase) ctx.createUnmarshaller().unmarshal(new StringReader(xml.toString()));

        // The measuring level 25 comes first, then 700 and 900 in the order they were given.
        assertArrayEquals(new Number[] {25.0, 700.0, 900.0}, value(back));
    }

    @Test
    void legacySingleSaturationIsReadFromXml() throws Exception {
        // The legacy shape has the measuring value nested in a value element and a single plain
        // saturation number.
        String xml = "<ml><measuring><value>12.0</value></measuring><saturation>650</saturation></ml>";
        FlrLightPhase back = (FlrLightPhase) JAXBContext.newInstance(FlrLightPhase.class).createUnmarshaller()
                .unmarshal(new StringReader(xml));
        assertArrayEquals(new Number[] {12.0, 650.0}, value(back));
    }

    @Test
    void packetRoundTripAndOldShapes() {
        FlrLightPhase p = new FlrLightPhase();
        p.deserialize(phase(40, 100, 200).serialize());
        assertArrayEquals(new Number[] {40.0, 100.0, 200.0}, value(p));

        // older experiments: one "saturation" number, measuring as a plain number
        ParMap.Builder old = new ParMap.Builder();
        old.put("measuring-perc", 15);
        old.put("saturation", 800);
        // Deserializing into the same phase replaces its earlier three-entry state, so only two
        // numbers remain.
        p.deserialize(old.getMap());
        assertArrayEquals(new Number[] {15.0, 800.0}, value(p));
        // A single legacy saturation is stored under the key "All".
        assertEquals("All", p.saturations().iterator().next().getKey());

        // newer: saturations by light name, as numbers or values (their range dropped)
        ParMap.Builder sats = new ParMap.Builder();
        sats.put("red", 300);
        sats.put("white", new Value(500, 0, 1000));
        ParMap.Builder bld = new ParMap.Builder();
        bld.put("measuring-perc", new Value(20, 0, 100));
        bld.put("saturations", sats.getMap());
        p.deserialize(bld.getMap());
        // Red comes before white, the order they were put into the map; the plain number and the
        // Value are read alike.
        assertArrayEquals(new Number[] {20.0, 300.0, 500.0}, value(p));
        Map.Entry<String, Value> white = p.saturations().stream().filter(e -> e.getKey().equals("white")).findFirst().get();
        // The maximum of 1000 given with white is not kept.
        assertTrue(Double.isNaN(white.getValue().getMax()));
    }

    @Test
    void copyFromConvertsDacPercentAndRepeatsLastSaturation() {
        FlrLightPhase source = phase(50, 400);
        source.getMeasuring().setUnit("_dac");
        source.getMeasuring().setMax(200); // 50 of 200 = 25 %
        FlrLightPhase target = phase(0, 0, 0);
        // Saturation count and unit differ from the source, so copyFrom must convert the level and
        // fill in saturations.
        target.getMeasuring().setMax(1000);

        target.copyFrom(source);

        // The 25 % from the source applied to a maximum of 1000 gives 250. The source's single
        // saturation of 400 fills both target saturations.
        assertArrayEquals(new Number[] {250.0, 400.0, 400.0}, value(target));
        ParBase ser = target.serialize();
        // The converted level is also what goes out under "measuring-perc".
        assertEquals(250.0, ser.get("measuring-perc").get("value").getDouble());
    }
}
