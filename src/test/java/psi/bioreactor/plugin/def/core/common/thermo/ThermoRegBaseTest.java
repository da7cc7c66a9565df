/*
 * Checks that a thermoregulator's value is its intensity only in the ON state and NaN in its
 * initial state or in FREEZE. It also checks that its last phase type is a script phase whose
 * default script yields 30 at the start of a one-hour phase.
 */
package psi.bioreactor.plugin.def.core.common.thermo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

class ThermoRegBaseTest {

    @Test
    void offGivesNaNAndScriptPhaseRunsTheDefaultScript() {
        ThermoRegBase reg = new ThermoRegBase("thermo");
        reg.setIntensity(25);
        assertTrue(Double.isNaN(reg.getValue()));
        // The state field is set directly; the test shares the class's package.
        reg.state = ThermoRegBase.FREEZE;
        assertTrue(Double.isNaN(reg.getValue()));
        reg.state = ThermoRegBase.ON;
        assertEquals(25, reg.getValue());

        AbstractPhase<?>[] phases = reg.supportedPhaseTypes();
        ScriptPhase script = (ScriptPhase) phases[phases.length - 1];
        assertTrue(script.getScript().contains("result"));
        assertEquals(30, ((Number) script.getValue(null, reg, 0, 3600)).intValue());
        // Masking with 0x1000 checks that one bit and ignores the other style bits.
        assertEquals(0x1000, reg.getGraphStyle() & 0x1000);
    }
}
