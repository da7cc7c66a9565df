/*
 * Checks that each client device mirrors its server device, and that changes on the server reach
 * the client while it runs. For every type in TYPES, ClientRig.mirror builds both devices from
 * class names. The test then compares accessories and requires each client sub-system to have
 * received settings. The other tests change the SimInstrument with set or fail, or send a packet,
 * then call server.tick and poll the client device until it follows: pumps appear and go, the PWM
 * accessory is swapped, and value texts and units update.
 */
package psi.bioreactor.plugin.def.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static psi.bioreactor.plugin.def.client.ClientRig.keys;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.plugin.def.client.br.DevicePhotobioreactor041;
import psi.bioreactor.plugin.def.client.common.thermo.ThermoSubSystem;
import psi.bioreactor.plugin.def.core.common.thermo.ThermoRegBase;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class DeviceMirrorTest {

    /** Type, server device class, client device class where it is another one. */
    static final String[][] TYPES = {{"Photobioreactor-041", "br.DevicePhotobioreactor041"},
            {"Photobioreactor-25", "br.DevicePhotobioreactor25"}, {"Photobioreactor-100", "br.DevicePhotobioreactor100", "br.DevicePhotobioreactor25"},
            {"Photobioreactor-ND", "br.DevicePhotobioreactorND"}, {"TR-20BR", "br.DeviceThermoregulator"},
            {"PMaster", "probemaster.DeviceProbeMaster"}, {"BRLight", "brlight.DeviceBrLight"}, {"FluorPen", "fluorpen.DeviceFluorPen"},
            {"AOM", "fluorpen.DeviceAOM"}, {"MultiCultivator", "multicultivator.DeviceMultiCultivator"},
            {"MultiCultivator-OD", "multicultivator.DeviceMultiCultivatorOD"}, {"PeristalticPump", "ppump.DevicePeristalticPump"},
            {"GasMixer", "gasmixer.DeviceGasMixer"}, {"GasMixer-P", "gasmixerp.DeviceGasMixerP"},
            {"GasAnalyser", "gasanalysers.DeviceGasAnalyser"}, {"GasAnalyser-N", "gasanalysern.DeviceGasAnalyserN"},
            {"LightPen", "lightpen.DeviceLightPen"}};

    final ClientRig rig = new ClientRig();

    /**
     * Loads a class under psi.bioreactor.plugin.def by name and calls its first public constructor
     * with (info, list). The class should have one public constructor, since getConstructors
     * returns them in no fixed order.
     */
    static <L, D> ClientRig.Maker<L, D> maker(String cls) {
        return (info, list) -> {
            Class<?> c = Class.forName("psi.bioreactor.plugin.def." + cls);
            @SuppressWarnings("unchecked")
            D d = (D) c.getConstructors()[0].newInstance(info, list);
            return d;
        };
    }

    /**
     * Uses the test's own rig field, unlike the loop in everyTypeMirrorsItsServerDevice.
     */
    Device pbr(SimInstrument sim) throws Exception {
        return rig.mirror(sim, psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041::new, DevicePhotobioreactor041::new);
    }

    @Test
    void everyTypeMirrorsItsServerDevice() throws Exception {
        // A fresh rig for each type keeps earlier types' packets out of rig.packets.
        for (String[] t : TYPES) {
            ClientRig rig = new ClientRig();
            // The last entry names the client class. For "Photobioreactor-100" the server builds
            // br.DevicePhotobioreactor100 and the client builds br.DevicePhotobioreactor25;
            // two-entry types use one name on both sides.
            Device dev = rig.mirror(new SimInstrument(t[0], 1), maker("server." + t[1]), maker("client." + t[t.length - 1]));
            // Key, unit and name are joined into one string, so a client accessory matches only if
            // all three agree with a server accessory.
            Set<String> server = rig.server.getDeviceList().getDevice(dev.getKey()).accessories().stream()
                    .map(a -> a.getKey() + " " + a.getUnit() + " " + a.getName()).collect(Collectors.toSet());
            for (DeviceSubSystem sys : dev.subSystems()) {
                // Every client sub-system must have been sent a "settings" or "interval" packet
                // addressed to its key.
                assertTrue(rig.packets.stream().anyMatch(p -> sys.getKey().equals(p.target()) && p.op().matches("settings|interval")),
                        t[0] + ": " + sys.getKey());
                sys.createControlDeckPanels(); // each panel opens (headless)
            }
            for (ClientAccessoryBase<?, ?> acc : dev.accessories())
                assertTrue(server.contains(acc.getKey() + " " + acc.getUnit() + " " + acc.getName()), t[0] + ": " + acc);
        }
    }

    @Test
    void pumpsComeAndGoAsTheServerFindsThem() throws Exception {
        // As the comment says, 3 gives pumps 0 and 1. Setting 7 later makes the server also find
        // pump 2 and its consumption accessory.
        SimInstrument sim = new SimInstrument("Photobioreactor-041", 1).set(1220, 3); // pumps 0 and 1
        Device dev = pbr(sim);
        List<String> events = new CopyOnWriteArrayList<>();
        rig.list.addListener(e -> events.add(e.type + " " + e.value));
        assertTrue(keys(dev).contains("pumps.pump-1"));
        sim.set(1220, 7);
        // Tick times increase (10, then 20), so each tick triggers a new search for pumps.
        rig.server.tick(10); // the server looks for pumps again
        Server.await(() -> keys(dev).containsAll(List.of("pumps.pump-2", "pumps.pump-2-consumption")));
        // The listener was added after mirror, so initialisation events are absent and only the
        // pump change is seen.
        assertEquals(List.of("moved_added 2"), events);
        sim.set(1220, 3);
        rig.server.tick(20);
        Server.await(() -> !keys(dev).contains("pumps.pump-2"));
        // Checked after the wait, because pump-2 and its consumption accessory must go together.
        assertFalse(keys(dev).contains("pumps.pump-2-consumption"));
        assertEquals(List.of("moved_added 2", "moved_removed 2"), events);
    }

    @Test
    void pwmTypeSwapsTheRegulator() throws Exception {
        Device dev = pbr(new SimInstrument("Photobioreactor-041", 1));
        List<String> events = new CopyOnWriteArrayList<>();
        rig.list.addListener(e -> events.add(e.value + " " + e.source));
        // The client asks for PWM type 1. The client then drops the stirrer before adding the
        // pump, and records the type in the "pwm-accessory" property.
        ClientRig.sys(dev, "pwm").sendPacketC("set-pwm-type", 1);
        Server.await(() -> keys(dev).contains("pwm.pump"));
        assertFalse(keys(dev).contains("pwm.stirrer"));
        assertEquals(1, dev.getProperties().get("pwm-accessory"));
        assertEquals(List.of("remove pwm.stirrer", "add pwm.pump"), events);
    }

    @Test
    void valueUnitAndErrorFollowTheServer() throws Exception {
        SimInstrument sim = new SimInstrument("Photobioreactor-041", 1).set(1090, 31.5);
        Device dev = pbr(sim);
        var srv = rig.server.getDeviceList().getDevice(dev.getKey());
        ThermoSubSystem thermo = ClientRig.sys(dev, "thermo");
        // Before any set-value the regulator shows "off".
        assertEquals("off", thermo.reg.getValueText());
        // The packet is flushed before the tick, so the server has the new setting when it next
        // reads the instrument.
        rig.send(srv, "thermo.thermo-reg", "set-value", "on"); // to the instrument's 25 °C
        rig.link.flush();
        rig.server.tick(1);
        Server.await(() -> "25".equals(thermo.reg.getValueText()) && "31.5".equals(thermo.sens.getValueText()));

        // From now on a read of 1090 fails, and the client's sensor text follows that error.
        sim.fail(1090, null, 302); // the temperature sensor is gone
        rig.send(srv, "thermo.thermo-reg", "set-value", "off");
        rig.link.flush();
        rig.server.tick(100);
        Server.await(() -> "off".equals(thermo.reg.getValueText()) && thermo.sens.getValueText().startsWith("no such component"));
        // initialize changes only the client-side regulator, so "freeze" shows without a server
        // round trip.
        thermo.reg.initialize(25, 10, 60, ThermoRegBase.FREEZE);
        assertEquals("freeze", thermo.reg.getValueText());

        ClientAccessoryBase<?, ?> light = dev.accessories().stream().filter(a -> a.getKey().equals("actinic-lights.light-r")).findFirst().get();
        // A two-point calibration, (0, 0) and (100, 1000), is sent from the client. The unit the
        // server then reports becomes µE.
        light.getSubSystem().sendPacketC("calib-set", light.getKey(), "std", new Object[] {new Object[] {0.0, 0.0}, new Object[] {100.0, 1000.0}});
        Server.await(() -> "µE".equals(light.getUnit()));
    }
}
