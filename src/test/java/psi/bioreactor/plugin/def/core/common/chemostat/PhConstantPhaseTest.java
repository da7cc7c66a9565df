/*
 * Checks that a constant-pH phase keeps its pH and regulation mode through both ways it is stored:
 * JAXB XML marshalling, and the packet form written by serialize and read by deserialize. It also
 * fixes how incomplete packets are read: no bound flag and a NaN pH.
 */
package psi.bioreactor.plugin.def.core.common.chemostat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.ParSequence;

class PhConstantPhaseTest {

    @Test
    void savedToXmlAndReadBackKeepsPhAndMode() throws Exception {
        JAXBContext ctx = JAXBContext.newInstance(PhConstantPhase.class);
        StringWriter xml = new StringWriter();
        // The Value carries the pH 6.8 with its 0-14 range.
        ctx.createMarshaller().marshal(new PhConstantPhase(new Value(6.8, 0, 14), PhConstantPhase.PhRegValue.MODE_VALVE), xml);

        PhConstantPhase back = (PhConstantPhase) ctx.createUnmarshaller().unmarshal(new StringReader(xml.toString()));

        // The test passes a null context and zero times, which this constant phase accepts.
        PhConstantPhase.PhRegValue v = back.getValue(null, null, 0, 0);
        assertEquals(6.8, v.value);
        assertEquals(PhConstantPhase.PhRegValue.MODE_VALVE, v.mode);
    }

    @Test
    void packetRoundTripKeepsBoundAndNaNFallsBackToNeutral() {
        PhConstantPhase phase = new PhConstantPhase(new Value(7.4, 0, 14), PhConstantPhase.PhRegValue.MODE_VALVE);
        phase.setBound(true);
        PhConstantPhase back = new PhConstantPhase();
        back.deserialize(phase.serialize());
        assertTrue(back.isBound());
        assertEquals(7.4, back.getValue(null, null, 0, 0).value);
        // The description joins the pH and the mode name, here 7.4 and valve.
        assertEquals("Constant:7.4-valve", back.getDescription());

        // a packet without "bound" (older client) is unbound; an unset pH regulates to 7
        PhConstantPhase unset = new PhConstantPhase();
        // The sequence holds only a value and a mode, with NaN as the pH and the pump mode.
        unset.deserialize(ParSequence.newVA(new Value(Double.NaN, 0, 14), PhConstantPhase.PhRegValue.MODE_PUMP));
        assertFalse(unset.isBound());
        assertEquals(7.0, unset.getValue(null, null, 0, 0).value);
    }
}
