/*
 * Tests the turbidostat subsystem on a 041 photobioreactor subclass that adds it with sensor
 * od-680 and in-flow pump 0. One test configures the sensor and the OD setpoint through client
 * requests, changes the simulated readings and checks whether the pump runs. The other checks how
 * changed sensor and pump selections are reported, bound to the pumps and stored in the config
 * session.
 */
package psi.bioreactor.plugin.def.server.common.turbidostat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.sim.SimInstrument;

class TurbidoRegTest {

    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 7);
    DevicePhotobioreactor041 dev;

    /** The device with the licensed turbidostat, as initSubSystems adds it on this type: OD 680 nm, in-flow pump 0. */
    void start() throws Exception {
        // The anonymous subclass keeps every subsystem of the base type and appends the
        // turbidostat after them.
        dev = rig.start(sim, (info, list) -> new DevicePhotobioreactor041(info, list) {
            @Override
            protected void initSubSystems() {
                super.initSubSystems();
                addSubSystem(new TurbidostatSubSystem(this, "od-sensors.od-680", "pumps.pump-0", false));
            }
        });
    }

    @Test
    void inFlowPumpRunsFromAboveTheUpperBoundDownToTheLowerOne() throws Exception {
        start();
        ServerAccessoryBase<?, ?> pump = ServerRig.acc(dev, "pumps.pump-0");
        // The sensor config sent here is echoed in a sensor-config packet, which the last
        // assertion checks.
        rig.send(dev, "turbidostat", "set-sensor-config", Map.of("mode", 0, "measures", 1, "seconds", 60, "weight", 1.0));
        rig.send(dev, "turbidostat.od-reg", "set-value", 0.5); // pumps above OD 0.5, down to 2 % below
        sim.setAt(1122, 0, 100000).setAt(1123, 0, 20000, 0); // OD 0.70
        // The flush lets the setpoint and config reach the device before the first ticks read OD
        // 0.70.
        rig.flush(dev);
        rig.ticks(1, 3);
        // Above the 0.5 setpoint the pump runs at 100. It keeps running at 0.509, since the lower
        // bound is 2 % below, 0.49, and it stops (NaN) only once OD falls to 0.48.
        assertEquals(100, pump.getValue());
        sim.setAt(1123, 0, 31000, 0); // OD 0.509: still pumping
        rig.ticks(4, 6);
        assertEquals(100, pump.getValue());
        sim.setAt(1123, 0, 33000, 0); // OD 0.48
        rig.ticks(7, 9);
        assertTrue(Double.isNaN(pump.getValue()));
        assertEquals("[{mode=0, measures=1, seconds=60, weight=1.0}]", rig.sent("sensor-config"));
    }

    @Test
    void odSensorAndInFlowSelections() throws Exception {
        start();
        // After a tick the regulator owns pump 0, which reports it as its controller.
        rig.tick(1);
        assertEquals("turbidostat.od-reg", ServerRig.acc(dev, "pumps.pump-0").getControlledBy());
        rig.send(dev, "turbidostat", "set-od-selection", "od-sensors.od-720");
        rig.send(dev, "turbidostat", "set-inflow-selection", "pumps.pump-1");
        rig.send(dev, "turbidostat", "get-settings");
        rig.flush(dev);
        // The new selections are reported once flushed. The sensor config shown is the default
        // one, since this test never sets it.
        assertEquals("[{od-selection=\"od-sensors.od-720\", inflow-selection=\"pumps.pump-1\", use-levels=false, "
                + "sensor-config={mode=1, measures=3, seconds=60, weight=0.6}}]", rig.sent("settings"));
        // Changing the in-flow selection releases pump 0 and binds pump 1. The OD choice is stored
        // per device as the wavelength alone.
        assertNull(ServerRig.acc(dev, "pumps.pump-0").getControlledBy());
        assertEquals("turbidostat.od-reg", ServerRig.acc(dev, "pumps.pump-1").getControlledBy());
        assertEquals("720", ConfigSession.getInstance().getProperty("device.[Photobioreactor-041#7].turbidostat.od-reg.odSensor", null));
    }
}
