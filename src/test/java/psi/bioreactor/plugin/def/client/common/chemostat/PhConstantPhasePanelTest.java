/*
 * Round-trips a constant pH phase through its editor panel and JAXB. The panel loads pH 6.8 in
 * valve mode and refuses a pH above the phase's 0 to 14 range. It then saves 7.2 in pump mode into
 * a phase that is marshalled to XML and read back.
 */
package psi.bioreactor.plugin.def.client.common.chemostat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static psi.bioreactor.plugin.def.client.ClientRig.field;

import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JComboBox;
import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.plugin.def.core.common.chemostat.PhConstantPhase;
import psi.bioreactor.plugin.def.core.common.chemostat.PhConstantPhase.PhRegValue;

class PhConstantPhasePanelTest {

    @Test
    void phaseShowsItsPhAndModeAndTheEditedOnesAreSavedIntoItAndKeptInXml() throws Exception {
        PhConstantPhasePanel panel = new PhConstantPhasePanel();
        panel.loadFromModel(new PhConstantPhase(new Value(6.8, 0, 14), PhRegValue.MODE_VALVE));
        ValidatedTextField value = field(panel, "valueField");
        JComboBox<String> mode = field(panel, "modeCombo");
        // The mode combo's index is the mode constant itself, 1 for the valve mode here; the pump
        // mode below is selected the same way.
        assertEquals("6.8 1", value.getText() + " " + mode.getSelectedIndex());
        value.setText("15");
        assertFalse(panel.checkCorrect()); // beyond pH 14
        value.setText("7.2");
        mode.setSelectedIndex(PhRegValue.MODE_PUMP);
        JAXBContext ctx = JAXBContext.newInstance(PhConstantPhase.class);
        StringWriter xml = new StringWriter();
        // The phase that saveToModel builds is what gets marshalled, so the final check covers
        // both the panel's save and the XML mapping.
        ctx.createMarshaller().marshal(panel.saveToModel(60), xml);
        PhRegValue back = ((PhConstantPhase) ctx.createUnmarshaller().unmarshal(new StringReader(xml.toString()))).getValue(null, null, 0, 0);
        assertEquals(7.2 + " " + PhRegValue.MODE_PUMP, back.value + " " + back.mode);
    }
}
