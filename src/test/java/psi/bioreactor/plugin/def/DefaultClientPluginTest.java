/*
 * Tests the client plug-in's device and phase-panel factories, and the simulated control desk at
 * start-up. The first test gives a ClientRig the plug-in, so each device the server announces
 * passes through createDevice. It then calls createDevice directly with one DeviceInfo whose type
 * alone changes. The last test needs a display and checks the ControlDesk that Main.start builds
 * from two simulated instruments.
 */
package psi.bioreactor.plugin.def;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.plugin.def.client.bootloader.DeviceBootloader;
import psi.bioreactor.plugin.def.client.common.chemostat.PhConstantPhasePanel;
import psi.bioreactor.plugin.def.client.common.flm.FlrLightPhasePanel;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.sim.ControlDesk;
import psi.bioreactor.sim.Main;
import psi.bioreactor.sim.SimInstrument;

class DefaultClientPluginTest {

    @Test
    void announcedBootloaderBecomesADeviceAndLicensedTypesAreRefused() throws Exception {
        ClientRig rig = new ClientRig().withPlugin();
        List<String> events = new CopyOnWriteArrayList<>();
        rig.list.addListener(e -> events.add(e.type + " " + e.value));
        DeviceStub<?, ?> boot = rig.connect(new SimInstrument("Bootloader", 3));
        DeviceStub<?, ?> pbr = rig.connect(new SimInstrument("Photobioreactor-041", 4));
        rig.attach(pbr, new DevicePhotobioreactor041(pbr.getInfo(), rig.server.getDeviceList())); // the server has the licence
        // Both announcements must be handled before the list is counted. Waiting for "initialized"
        // alone could count before the PBR-041 is refused.
        Server.await(() -> events.contains("device not-licensed") && events.contains("device initialized"));
        assertEquals(1, rig.list.devices().size());
        Device dev = rig.list.devices().get(0);
        assertInstanceOf(DeviceBootloader.class, dev);
        assertEquals(boot.getKey(), dev.getKey());
        // The id is the second argument given to the bootloader's SimInstrument.
        assertEquals(3, dev.getId());

        DefaultClientPlugin plugin = new DefaultClientPlugin();
        DeviceInfo info = new DeviceInfo("sim-9");
        // A type other than exactly "Bootloader" still gives a bootloader device, so the plug-in
        // does not match that type by equality alone.
        info.setType("Bootloaderv2");
        assertInstanceOf(DeviceBootloader.class, plugin.createDevice(info, rig.list));
        // Each licensed or unknown type must give null. The type is the assertion message, so a
        // failure names the type that got a device.
        for (String type : new String[] {"Photobioreactor-ND", "Photobioreactor-25", "Photobioreactor-100", "PMaster", "BRLight",
                "FluorPen", "MultiCultivator", "MultiCultivator-OD", "PeristalticPump", "GasMixer", "GasMixer-P", "GasAnalyser",
                "GasAnalyser-N", "AOM", "Thermoregulator", "TR-20BR", "TR-2025", "TR-20SL", "LightPen", "Unknown"}) {
            info.setType(type);
            assertNull(plugin.createDevice(info, rig.list), type);
        }
    }

    @Test
    void phaseTypePanels() {
        DefaultClientPlugin plugin = new DefaultClientPlugin();
        // Three keys share one panel class. The key "const" gives null, so this plug-in has no
        // panel for it.
        for (String key : new String[] {"ft", "qy", "ml"})
            assertInstanceOf(FlrLightPhasePanel.class, plugin.createPhaseTypePanel(key));
        assertInstanceOf(PhConstantPhasePanel.class, plugin.createPhaseTypePanel("ph-cont"));
        assertNull(plugin.createPhaseTypePanel("const"));
    }

    @Test
    void startOpensTheDeskWithTheBootloader() throws Exception {
        // On a headless machine the test is skipped, not failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under xvfb-run");
        ControlDesk desk = Main.start("Bootloader", "Photobioreactor-041");
        try {
            // Polls for one tab but two ports: the refused PBR-041 gets a port entry with its
            // outcome and no tab.
            Server.await(() -> desk.getTabs().getTabCount() == 1 && desk.getPorts().size() == 2);
            assertEquals("Bootloader #0", desk.getTabs().getTitleAt(0));
            assertTrue(desk.getPorts().contains("sim-2: Photobioreactor-041 #1: not licensed"));
        } finally {
            desk.dispose();
        }
    }
}
