/*
 * Exercises the actinic lights subsystem of a simulated 041 photobioreactor. It covers values set
 * by a user or a protocol, settings, read-back of instrument changes and failures, and
 * calibration. It also covers switching other lights off while one light is calibrated, and
 * overheat warnings. Tests send client requests through ServerRig, advance the server with tick
 * and compare the parameters the simulator last received under each code. Because tick clears the
 * recorded packets first, packets awaited afterwards come from that tick or later.
 */
package psi.bioreactor.plugin.def.server.common.lights;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.protocol.ConstantPhase;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class ActinicLightsSubSystemCommonTest {

    static final String R = "actinic-lights.light-r", B = "actinic-lights.light-b";
    final ServerRig rig = new ServerRig();
    final SimInstrument sim = new SimInstrument("Photobioreactor-041", 7);
    DevicePhotobioreactor041 dev;

    void start() throws Exception {
        dev = rig.start(sim, DevicePhotobioreactor041::new);
    }

    void tick(int sec) throws Exception {
        // The link is flushed before the packets are cleared, so queued requests reach the device
        // and their replies are dropped. Only what the tick produces is left.
        rig.link.flush();
        rig.packets.clear();
        rig.server.tick(sec);
    }

    @Test
    void userOrProtocolValueIsSentOnTheNextTickAndTheValueFollows() throws Exception {
        sim.setAt(1001, 0, 0.0, 0.0, 1).setAt(1001, 1, 100.0, 2000.0, 1).setAt(1006, 1, 0.0, 2.0, 0.0); // r on in %, b on in uE
        start();
        ActinicLightCommon<?> b = ServerRig.acc(dev, B);
        assertEquals(1, b.getChannel());
        // A constant 250 within the range 0 to 2000 becomes b's running protocol value, while r
        // gets 40 directly from the client. Both reach the simulator only on the next tick.
        ConstantPhase phase = new ConstantPhase(new Value(250, 0, 2000));
        b.setRunningProtoConfig(ProtoConfig.build(false, phase.getKey(), phase.getValue(null, b.getBase(), 0, 0), -1));
        rig.send(dev, R, "set-value", 40);
        tick(1);
        rig.awaitValue(R, 40);
        rig.awaitValue(B, 250);
        // Matching the preset units, r's 40 arrives under code 1004 and b's 250 under 1002, each
        // preceded by its channel number.
        assertArrayEquals(new Object[] {0, 40.0}, sim.lastParams(1004));
        assertArrayEquals(new Object[] {1, 250.0}, sim.lastParams(1002));

        // Switching off makes the reported value NaN. Switching on again restores the earlier 40
        // without a new value being sent.
        rig.send(dev, R, "set-value", "off");
        tick(2);
        rig.awaitValue(R, Double.NaN);
        assertArrayEquals(new Object[] {0, false}, sim.lastParams(1003));
        rig.send(dev, R, "set-value", "on");
        tick(3);
        rig.awaitValue(R, 40);
    }

    @Test
    void settingsListTheChannelsAndAChangeOnTheInstrumentIsReadBack() throws Exception {
        start();
        rig.send(dev, "actinic-lights", "get-settings");
        ParBase s = rig.await("settings").par();
        // Item 0 of the settings maps each channel number to that light's name and channel. Items
        // 1 and 2 are both true with the default simulator.
        assertEquals("r", s.getItem(0).get("0").get("name").getString());
        assertEquals(1, s.getItem(0).get("1").get("channel").getInt());
        assertTrue(s.getItem(1).getBool() && s.getItem(2).getBool());

        sim.setAt(1001, 1, 0.0, 0.0, 1);
        sim.event(11001, 1);
        rig.awaitValue(B, 0);
        // Failure code 200 on the read-back leaves the accessory in place with an error. Failure
        // code 302 removes it and announces the removal with an acc-remove packet.
        sim.fail(1001, 1, 200).event(11001, 1);
        Server.await(() -> "Incompatible firmware".equals(ServerRig.acc(dev, B).getBase().getError()));
        sim.fail(1001, 1, 302).event(11001, 1);
        assertEquals(B, rig.await("acc-remove").par().getString());
        assertFalse(dev.accessories().stream().anyMatch(a -> a.getKey().equals(B)));
    }

    @Test
    void calibrationIsSetReadAndActedOn() throws Exception {
        start();
        rig.send(dev, "actinic-lights", "calib-start");
        // With points up to (1000, 200), the third parameter sent under 1007 is 200 / 1000 = 0.2,
        // and the light's unit becomes µE.
        rig.send(dev, "actinic-lights", "calib-set", R, "std", new double[][] {{0, 0}, {500, 100}, {1000, 200}});
        ParBase set = rig.await("calib-set").par();
        assertEquals(0.2, (Double) sim.lastParams(1007)[2], 1e-9);
        assertEquals("\u00b5E", ServerRig.acc(dev, R).getUnit());
        Server.await(() -> sim.lastParams(1002) != null); // intensity back to 0

        rig.send(dev, "actinic-lights", "calib-get", R, "std");
        // Reading the calibration back returns the same third item that the set reply carried.
        assertEquals(set.getItem(2).toString(), rig.await("calib-get").par().getItem(2).toString());
        rig.send(dev, "actinic-lights", "calib-action", R, 512.0);
        // The action for 512.0 replies with 50 and switches r on.
        assertEquals(50, rig.await("calib-action").par().getItem(1).getInt());
        assertArrayEquals(new Object[] {0, true}, sim.lastParams(1003));
        rig.send(dev, "actinic-lights", "calib-end");
        rig.link.flush();
        // Ending the calibration must produce no error packet.
        assertTrue(rig.packets.stream().noneMatch(ServerRig.Packet::isError));
    }

    @Test
    void otherLightsAreOffDuringACalibrationUnlessTheUserSaysNo() throws Exception {
        start();
        rig.send(dev, B, "set-value", 30);
        tick(1);
        rig.awaitValue(B, 0); // switched on
        // Putting r into calibration switches the other lights off, seen as false in the last
        // switch parameters. Taking r out switches them on again.
        rig.send(dev, "experiment", "set-in-calibration", R, true);
        Server.await(() -> Boolean.FALSE.equals(sim.lastParams(1003)[1]));
        rig.send(dev, "experiment", "set-in-calibration", R, false);
        Server.await(() -> Boolean.TRUE.equals(sim.lastParams(1003)[1]));

        rig.send(dev, "actinic-lights", "get-calib-off-lights");
        assertTrue(rig.await("calib-off-lights").par().getBool());
        rig.packets.clear();
        // Once the option is off, entering calibration no longer switches the lights off, so the
        // last switch parameter stays true.
        rig.send(dev, "actinic-lights", "set-calib-off-lights", false);
        assertFalse(rig.await("calib-off-lights").par().getBool());
        rig.send(dev, "experiment", "set-in-calibration", R, true);
        rig.link.flush();
        assertEquals(true, sim.lastParams(1003)[1]);
    }

    @Test
    void overheatEventWarnsTheUsers() throws Exception {
        start();
        // The notification lists each overheat the event value reports, one per line. The second
        // event, for the cooler alone, adds a second notification.
        sim.event(11004, 0x11);
        Server.await(() -> rig.server.getNotifications().stream().anyMatch(n -> n.contains("LED overheat: 1\nCooler overheat")));
        sim.event(11004, 0x10); // the cooler alone
        Server.await(() -> rig.server.getNotifications().size() == 2);
        assertTrue(rig.server.getNotifications().get(1).endsWith("Cooler overheat"));
    }
}
