/*
 * Each test starts a device on a simulated instrument through ServerRig, sends sub-system packets,
 * advances ticks, and then checks both the device's accessory values and the commands and state
 * the simulator recorded. The OD tests share the `od` and `pp` simulators and build their device
 * with startOd, which puts a turbidostat on tube 1 whose in-flow is the pump of the same group.
 */
package psi.bioreactor.plugin.def.server.multicultivator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static psi.bioreactor.plugin.def.server.ServerRig.acc;

import java.util.List;

import org.junit.jupiter.api.Test;

import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.common.turbidostat.TurbidostatSubSystem;
import psi.bioreactor.plugin.def.server.ppump.DevicePeristalticPump;
import psi.bioreactor.sim.SimInstrument;

class DeviceMultiCultivatorTest {

    final ServerRig rig = new ServerRig();

    @Test
    void tubeLightsThermoAirPumpAndWaterLevel() throws Exception {
        // The 31.5 set for 1003 is the value the test later expects from thermo.temperature.
        SimInstrument sim = new SimInstrument("MultiCultivator", 3).set(1003, 31.5);
        DeviceMultiCultivator dev = rig.start(sim, DeviceMultiCultivator::new);
        rig.send(dev, "actinic-lights.light-all", "set-value", 20);
        rig.send(dev, "thermo.thermo-reg", "set-value", 30);
        rig.send(dev, "mc-airpump.airpump", "set-value", "on");
        rig.link.flush();
        // Runs ticks 1 to 3.
        rig.ticks(1, 3);
        // A single light-all value of 20 is expected on each of the eight tube lights.
        for (int tube = 1; tube <= 8; tube++)
            assertEquals(20.0, acc(dev, "actinic-lights.light-" + tube).getValue());
        assertEquals(20.0, sim.lastParams(1025)[1]);
        assertEquals(30.0, acc(dev, "thermo.thermo-reg").getValue());
        assertEquals(true, sim.state(1000)[0]);
        assertEquals(31.5, acc(dev, "thermo.temperature").getValue());
        assertEquals(1, sim.state(1120)[0]);
        assertEquals(1.0, acc(dev, "water.level").getValue());

        sim.set(1110, 0);
        // The water level is read each 30 s, so after ticks 1 to 3 the 0 set for 1110 is only seen
        // once tick 33 has passed 30; the error text is then Low.
        rig.tick(33); // the water level is read each 30 s
        assertEquals("Low", rig.await(p -> "water.level".equals(p.target()) && p.isError()).par().getString());

        for (String sys : new String[] {"actinic-lights", "thermo", "mc-airpump", "water"})
            rig.send(dev, sys, "get-settings");
        assertEquals(60.0, rig.await(p -> "thermo".equals(p.target()) && p.op().equals("settings")).par().get("max-temp").getDouble());
        // Only the thermo settings are checked for content (max-temp 60); for the other three
        // sub-systems the test only waits for their settings packet.
        for (String sys : new String[] {"actinic-lights", "mc-airpump", "water"})
            rig.await(p -> sys.equals(p.target()) && p.op().equals("settings"));
    }

    @Test
    void protocolRunningOnATubesLightIsStoppedAtTheNextTick() throws Exception {
        // 1067 reports 1 at index 5, so after one tick the device is expected to have sent 1060
        // with (5, 0) and 1022 with (5, false).
        SimInstrument sim = new SimInstrument("MultiCultivator", 3).setAt(1067, 5, 1);
        rig.start(sim, DeviceMultiCultivator::new);
        rig.tick(1);
        assertEquals(List.of(5, 0), List.of(sim.lastParams(1060)));
        assertEquals(List.of(5, false), List.of(sim.lastParams(1022)));
    }

    final SimInstrument od = new SimInstrument("MultiCultivator-OD", 4), pp = new SimInstrument("PeristalticPump", 0);

    /** Tube 1's turbidostat at 0.5, its in-flow the pump of the same group. */
    DeviceMultiCultivatorOD startOd() throws Exception {
        DevicePeristalticPump pump = rig.start(pp, DevicePeristalticPump::new);
        // Tube index 0 maps to turbidostat-1, which reads od-sensors-1.od-680 and drives
        // pumps-0.pump.
        DeviceMultiCultivatorOD dev = rig.start(od, (info, list) -> new DeviceMultiCultivatorOD(info, list) {
            @Override
            protected void initSubSystems() {
                super.initSubSystems();
                addSubSystem(new TurbidostatSubSystem(this, 0, "od-sensors-1.od-680", "pumps-0.pump", false));
            }
        });
        // The in-flow key names an accessory of the pump device, so the pump joins the OD device's
        // group.
        dev.getGroup().add(pump);
        rig.send(dev, "turbidostat-1.od-reg", "set-value", 0.5);
        rig.link.flush();
        return dev;
    }

    @Test
    void tubeOdDrivesItsTurbidostatsInFlow() throws Exception {
        od.setAt(1095, 0, 900, 100, 0.8);
        DeviceMultiCultivatorOD dev = startOd();
        rig.ticks(1, 3);
        assertEquals(0.8, acc(dev, "od-sensors-1.od-720").getValue());
        assertEquals(0.0, acc(dev, "od-sensors-2.od-680").getValue()); // the other tubes read their own OD
        assertEquals(true, pp.state(1000)[1]);

        od.setAt(1095, 0, 900, 100, 0.1);
        rig.ticks(4, 6);
        assertEquals(false, pp.state(1000)[1]);
    }

    @Test
    void withoutATubeOdTheTurbidostatKeepsTheInFlowOff() throws Exception {
        // 1095 fails for tube index 0, so the turbidostat has no reading, reports No OD sensor,
        // and leaves the pump off.
        od.fail(1095, 0, 302);
        startOd();
        rig.ticks(1, 3);
        assertEquals("No OD sensor", rig.await(p -> "turbidostat-1.od-reg".equals(p.target()) && p.isError()).par().getString());
        assertEquals(false, pp.state(1000)[1]);
    }

    @Test
    void firmwareWithoutTheExtraOdCommandsMeasuresWithTheOldOne() throws Exception {
        // 1094 fails for every index while 1092 answers 0.3, so the tube is measured with 1092,
        // last sent with (0, 0, 5).
        od.fail(1094, null, 200).setAt(1092, 0, 900, 100, 0.3);
        DeviceMultiCultivatorOD dev = startOd();
        rig.tick(1);
        rig.tick(2);
        assertEquals(0.3, acc(dev, "od-sensors-1.od-680").getValue());
        assertEquals(List.of(0, 0, 5), List.of(od.lastParams(1092)));
    }
}
