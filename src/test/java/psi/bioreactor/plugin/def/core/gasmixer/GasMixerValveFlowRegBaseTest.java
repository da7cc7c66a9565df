/*
 * Checks how a gas mixer valve's unit, range, number format and phase types follow the flow mode
 * and its gas. It also checks that the gas type and range travel through serialize/deserialize.
 */
package psi.bioreactor.plugin.def.core.gasmixer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.protocol.AutoPhase;

class GasMixerValveFlowRegBaseTest {

    @Test
    void modeSwitchesUnitsAndRangeByGas() {
        GasMixerValveFlowRegBase co2 = new GasMixerValveFlowRegBase(1, GasType.GAS_CO2, 20, "gas-mixer");
        // The minimum is 2 % of the full-scale flow: 20 gives 0.4 here, and 400 gives 8 below.
        assertEquals(0.4, co2.getMin(), 1e-9);
        co2.setMode(GasMixerConstants.MODE_PERC);
        assertEquals("ppm", co2.getUnit());
        // In percent mode CO2 is counted in ppm, so its maximum is 1,000,000.
        assertEquals(1000000, co2.getMax());
        assertEquals(GasMixerConstants.PPM_FMT, co2.getFmtString());
        // Percent mode offers an AutoPhase at index 5; absolute mode below offers only five types.
        assertTrue(co2.supportedPhaseTypes()[5] instanceof AutoPhase);

        co2.setMode(GasMixerConstants.MODE_ABS);
        assertEquals(GasMixerConstants.UNIT_MIN_RANGE_ML, co2.getUnit());
        assertEquals(20, co2.getMax());
        assertEquals(5, co2.supportedPhaseTypes().length);

        GasMixerValveFlowRegBase air = new GasMixerValveFlowRegBase(0, GasType.GAS_AIR, 400, "gas-mixer");
        air.setMode(GasMixerConstants.MODE_PERC);
        // Air in percent mode uses "%" rather than ppm.
        assertEquals("%", air.getUnit());
        assertEquals(GasMixerConstants.PERC_FMT, air.getFmtString());
    }

    @Test
    void serializedValveCarriesGasAndRange() {
        GasMixerValveFlowRegBase valve = new GasMixerValveFlowRegBase(2, GasType.GAS_N2, 400, "gas-mixer");
        // The copy starts with another gas and a maximum of 1, so both must be replaced by the
        // packet.
        GasMixerValveFlowRegBase copy = new GasMixerValveFlowRegBase(2, GasType.GAS_X, 1, "gas-mixer");
        copy.deserialize(valve.serialize());
        assertEquals(GasType.GAS_N2, copy.getGasType());
        // The name is built from the valve index and the gas, with the subscript character for N2.
        assertEquals("GM valve #2 N\u2082 target", copy.getName());
        assertEquals(8, copy.getMin(), 1e-9);
        assertEquals(GasType.GAS_X, GasType.fromIdx(42));
    }
}
