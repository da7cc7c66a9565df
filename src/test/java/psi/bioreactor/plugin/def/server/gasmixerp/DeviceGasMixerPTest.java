package psi.bioreactor.plugin.def.server.gasmixerp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.sim.SimInstrument;

class DeviceGasMixerPTest {

    @Test
    void startsWithItsOwnFirmwareAndTheMixer() throws Exception {
        ServerRig rig = new ServerRig();
        DeviceGasMixerP dev = rig.start(new SimInstrument("GasMixer-P", 4).set(4, "1.0.2.0"), DeviceGasMixerP::new);
        assertEquals("GSM150_P", dev.getFwId("Device"));
        assertTrue(dev.needFwUpgrade("Device")); // below 1.0.2.6
        assertEquals(8, dev.accessories().size()); // total flow and 3 valves, target and current each
        rig.send(dev, "gas-mixer", "get-mode");
        // After start-up the mixer reports mode 0.
        assertEquals(0, rig.await("mode").par().getInt());
    }
}
