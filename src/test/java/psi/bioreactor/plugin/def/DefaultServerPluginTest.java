/*
 * Tests the server plug-in on simulated instruments. It checks which types become devices, the
 * auxiliary id given for an id too large for an int, and the dispatcher chosen by the configured
 * protocol. It also checks the phase types and the JAXB classes that marshal them.
 * ServerRig.connect turns each SimInstrument into a DeviceStub, and the server's device list
 * records either a device or an outcome text. ConfigSession is global state, so the dispatcher
 * test resets it before and after use.
 */
package psi.bioreactor.plugin.def;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.core.common.chemostat.PhConstantPhase;
import psi.bioreactor.plugin.def.core.common.flm.FlrLightPhase;
import psi.bioreactor.plugin.def.server.ServerRig;
import psi.bioreactor.plugin.def.server.bootloader.DeviceBootloader;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.sim.SimInstrument;
import psi.bioreactor.sim.SimTransport;

class DefaultServerPluginTest {

    @Test
    void bootloaderBecomesADeviceAndLicensedTypesAreRefused() throws Exception {
        ServerRig rig = new ServerRig();
        DeviceStub<?, ?> boot = rig.connect(new SimInstrument("Bootloader", 3));
        DeviceStub<?, ?> pbr = rig.connect(new SimInstrument("Photobioreactor-041", 4));
        DeviceStub<?, ?> pbr100 = rig.connect(new SimInstrument("Photobioreactor-100", 5));

        assertInstanceOf(DeviceBootloader.class, rig.server.getDeviceList().getDevice(boot.getKey()));
        assertEquals("Bootloader", boot.getInfo().getType());
        assertEquals(3, boot.getInfo().getId());
        assertNull(rig.server.getDeviceList().getDevice(pbr.getKey()));
        assertTrue(rig.server.getDeviceList().getOutcome(pbr.getKey()).endsWith("Photobioreactor-041 #4: not licensed"));
        assertTrue(rig.server.getDeviceList().getOutcome(pbr100.getKey()).endsWith("not licensed"));
    }

    @Test
    void idPastTheIntRangeGetsAnAuxiliaryId() throws Exception {
        ServerRig rig = new ServerRig();
        // 5_000_000_000 is larger than Integer.MAX_VALUE (2_147_483_647), so this id cannot be the
        // int that getId returns.
        SimInstrument sim = new SimInstrument("Photobioreactor-041", 5_000_000_000L);
        DeviceStub<?, ?> stub = rig.connect(sim);
        int aux = stub.getInfo().getId();
        // The auxiliary id must be non-negative and must be the same value the instrument was
        // given.
        assertTrue(aux >= 0);
        assertEquals(aux, ((Number) sim.state(8)[0]).intValue()); // SET_ID stored it on the instrument
    }

    @Test
    void dispatcherFollowsTheConfiguredProtocol() {
        // Resetting first makes the default protocol hold even if another test left a property
        // set.
        ConfigSession.reset();
        DefaultServerPlugin plugin = new DefaultServerPlugin();
        SimTransport port = new SimTransport("sim-7", new SimInstrument("Bootloader", 1));
        // With no property the dispatcher speaks "command". The property key embeds the port name,
        // so "modbus" for "sim-7" makes createDispatcher return null for this port.
        assertEquals("command", plugin.createDispatcher(port).getProtocol());
        ConfigSession.getInstance().setProperty("stub.[sim-7].protocol", "modbus");
        assertNull(plugin.createDispatcher(port));
        ConfigSession.reset();
    }

    @Test
    void phaseTypesAndTheirJaxbClasses() throws Exception {
        DefaultServerPlugin plugin = new DefaultServerPlugin();
        for (String key : new String[] {"ft", "qy", "ml"})
            assertInstanceOf(FlrLightPhase.class, plugin.createPhaseType(key));
        assertInstanceOf(PhConstantPhase.class, plugin.createPhaseType("ph-cont"));
        assertNull(plugin.createPhaseType("const"));
        // A null accessory gives null accessory phase types.
        assertNull(plugin.createAccessoryPhaseTypes(null));

        // The JAXB context is built only from jaxbClasses(). Marshalling both phases into one
        // writer checks that their root elements use the type keys "ml" and "ph-cont".
        Marshaller m = JAXBContext.newInstance(plugin.jaxbClasses()).createMarshaller();
        StringWriter xml = new StringWriter();
        m.marshal(new FlrLightPhase(), xml);
        m.marshal(new PhConstantPhase(new Value(7.2, 0, 14), 1), xml);
        assertTrue(xml.toString().contains("<ml>"));
        assertTrue(xml.toString().contains("<ph-cont>"));
    }
}
