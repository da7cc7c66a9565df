/*
 * Round-trips a fluorescence light phase through its editor panel and JAXB. A blue measuring light
 * with one red saturation light is built and loaded. The panel shows the measuring light in
 * percent of its range and shows one saturation field. It refuses a saturation value above that
 * light's maximum and saves the edited values into a phase that survives marshalling to XML.
 */
package psi.bioreactor.plugin.def.client.common.flm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static psi.bioreactor.plugin.def.client.ClientRig.field;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.swing.JLabel;
import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.plugin.def.core.common.flm.FlrLightPhase;
import psi.bioreactor.plugin.def.core.common.flm.MeasuringLightBase;
import psi.bioreactor.plugin.def.core.common.flm.SaturationLightBase;

class FlrLightPhasePanelTest {

    @Test
    void phaseShowsItsLightsAndTheEditedValuesAreSavedIntoItAndKeptInXml() throws Exception {
        MeasuringLightBase ml = new MeasuringLightBase("blue", "flm", 0, "_dac"); // set in DAC steps, edited in %
        // A value of 50 in a 0 to 200 range, which the panel shows as 25 %.
        ml.initialize(50, 0, 200);
        SaturationLightBase sl = new SaturationLightBase("red", ml, "flm");
        sl.initialize(700, 0, 1000);
        ml.setSatLights(List.of(sl));
        FlrLightPhasePanel panel = new FlrLightPhasePanel();
        panel.loadFromModel(new FlrLightPhase(ml));
        ValidatedTextField mpi = field(panel, "mpiField"), spi = field(panel, "spiField1");
        assertEquals("25 % 700 Saturation red", mpi.getText() + " " + ((JLabel) field(panel, "mpiUnit")).getText() + " " + spi.getText()
                + " " + ((JLabel) field(panel, "spiLabel1")).getText());
        // With only one saturation light set, the second saturation field stays hidden.
        assertFalse(((ValidatedTextField) field(panel, "spiField2")).isVisible());
        spi.setText("1200");
        assertFalse(panel.checkCorrect()); // above the saturation light's maximum
        mpi.setText("40");
        spi.setText("800");
        assertTrue(panel.checkCorrect());
        JAXBContext ctx = JAXBContext.newInstance(FlrLightPhase.class);
        StringWriter xml = new StringWriter();
        ctx.createMarshaller().marshal(panel.saveToModel(60), xml);
        FlrLightPhase back = (FlrLightPhase) ctx.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        // The 40 % of the 200 range is saved back as 80.0, and the saturation light as 800.0.
        assertArrayEquals(new Number[] {80.0, 800.0}, back.getValue(null, null, 0, 0));
    }
}
