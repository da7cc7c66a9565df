/*
 * Checks a pump accessory with optional valves. The valve mask survives serialize/deserialize and
 * sets each valve's state. Names combine the pump name, the medium and the valve label. A valve's
 * script phase opens the valve early in each hour.
 */
package psi.bioreactor.plugin.def.core.common.pumps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

class PumpBaseTest {

    @Test
    void valvesFollowTheMaskBothWays() {
        PumpBase pump = new PumpBase(3, "pumps", "Pump #4", "water");
        pump.setFlow(120);
        pump.setOn(true);
        // Mask 0b0101 has bits 0 and 2 set. Valve index 2 is shown as "valve #3" and takes the
        // label at index 2 of the array, "C".
        pump.initialize(120, 10, 5600, true, PumpBase.RIGHT, 0b0101, new String[] {"A", "B", "C", "D"});
        assertEquals(0b0101, pump.valvesMask());
        assertEquals("Pump #4 [water] valve #3 [C]", pump.getValve(2).getName());

        // Built without a medium, so "[water]" in the name can only come from the packet.
        PumpBase copy = new PumpBase(3, "pumps", "Pump #4", null);
        copy.deserialize(pump.serialize());
        assertEquals(0b0101, copy.valvesMask());
        // Bit 2 of the mask is set and bit 1 is clear.
        assertTrue(copy.getValveState(2));
        assertFalse(copy.getValveState(1));
        assertEquals(120, copy.getValue());
        assertEquals(PumpBase.RIGHT, copy.getRotation());
        copy.deserialize(pump.serialize()); // each state update: the medium is named once
        // Reading the same update a second time does not add the medium to the name again.
        assertEquals("Pump #4 [water]", copy.getName());

        copy.setOn(false);
        // A pump that is off reads NaN, whatever flow was set.
        assertTrue(Double.isNaN(copy.getValue()));
        // A pump that was never initialized reports a mask of -1.
        assertEquals(-1, new PumpBase(0, "pumps", "Pump #1", null).valvesMask());
    }

    @Test
    void valveScriptOpensAtTheStartOfEachHour() {
        PumpBase pump = new PumpBase(4, "pumps", "Pump #5", null);
        // Even with mask 0 and no names, valve 0 exists.
        pump.initialize(100, 10, 5600, false, PumpBase.NO_ROT, 0, null);
        PumpValveBase valve = pump.getValve(0);
        AbstractPhase<?>[] phases = valve.supportedPhaseTypes();
        ScriptPhase script = (ScriptPhase) phases[2];
        // In a two-hour phase the valve is open 30 seconds past the hour and closed at 100 seconds
        // past.
        assertEquals(1, ((Number) script.getValue(null, valve, 3630, 7200)).intValue());
        assertEquals(0, ((Number) script.getValue(null, valve, 3700, 7200)).intValue());

        // This pump returns null, not an empty array.
        assertNull(new PumpBase(1, "pumps", "Pump #2", null).supportedPhaseTypes()); // built-in pumps
    }
}
