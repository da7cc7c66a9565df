/*
 * Covers the actinic light accessory. It checks the key and name formed from the colour, and that
 * the value means on or off while the last intensity is kept. It checks a serialize/deserialize
 * round trip onto a fresh instance, and the light's phase types and calibration rules.
 */
package psi.bioreactor.plugin.def.core.common.lights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.protocol.ScriptPhase;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

class ActinicLightBaseTest {

    @Test
    void valueSwitchesTheLightAndKeepsTheLastIntensity() {
        // The key is "light-" plus the colour, and the name is "Actinic light " plus the colour.
        ActinicLightBase light = new ActinicLightBase("red", "actinic-lights", 1, 1023);
        assertEquals("light-red", light.getKey());
        assertEquals("Actinic light red", light.getName());
        // A new light reads NaN, the same value it reads when switched off.
        assertTrue(Double.isNaN(light.getValue()));

        light.setValue(40);
        assertTrue(light.isOn());
        assertEquals(40, light.getValue());
        // Setting 0 turns the light off and the value becomes NaN, but the intensity keeps the
        // last nonzero setting of 40.
        light.setValue(0);
        assertFalse(light.isOn());
        assertTrue(Double.isNaN(light.getValue()));
        assertEquals(40, light.getIntensity());
    }

    @Test
    void serializedLightIsRebuiltOnTheOtherSide() {
        ActinicLightBase light = new ActinicLightBase("blue", "actinic-lights", 2, 4095);
        light.setValue(75);
        light.setMax(1500);
        light.putCalibrationId("std", 7);
        // The copy starts on channel 0, so reading 2 afterwards proves the channel came from the
        // packet.
        ActinicLightBase copy = new ActinicLightBase("blue", "actinic-lights", 0, 4095);
        copy.deserialize(light.serialize());
        assertEquals(2, copy.getChannel());
        assertEquals(75, copy.getValue());
        assertEquals(1500, copy.getMax());
        assertEquals(7, copy.getCalibrationId("std"));
        // Neither light set a unit; "_dac" is what arrives with the packet.
        assertEquals("_dac", copy.getUnit());
    }

    @Test
    void phasesAndCalibrationRules() {
        ActinicLightBase light = new ActinicLightBase("white", "actinic-lights", 0, 1023);
        AbstractPhase<?>[] phases = light.supportedPhaseTypes();
        // The last supported phase type is the script phase; in a one-day period it gives 100 one
        // hour in and 0 at thirteen hours.
        ScriptPhase day = (ScriptPhase) phases[phases.length - 1];
        assertEquals(100, ((Number) day.getValue(null, light, 3600, 86400)).intValue());
        assertEquals(0, ((Number) day.getValue(null, light, 13 * 3600, 86400)).intValue());

        // The "std" calibration uses a POLY2 function and needs at least 5 points.
        assertEquals(ECalibFunction.POLY2, light.getCalibFunction("std"));
        assertEquals(5, light.getMinCalibPoints("std"));
        // A calibration name the light does not have throws instead of returning a default.
        assertThrows(IllegalArgumentException.class, () -> light.getCalibFunction("temp"));
    }
}
