/*
 * Checks a multi-cultivator's turbidostat panel against the server regulator. start() mirrors a
 * peristaltic pump first, then a multi-cultivator whose server and client subclasses each add a
 * turbidostat sub-system. Choosing OD 720 and the pump as in-flow reaches the server, which stores
 * both as regulator properties and answers the client sub-system. A selection sent as another
 * client comes back into the combo until the panel is unregistered.
 */
package psi.bioreactor.plugin.def.client.common.turbidostat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static psi.bioreactor.plugin.def.client.ClientRig.act;
import static psi.bioreactor.plugin.def.client.ClientRig.edt;
import static psi.bioreactor.plugin.def.client.ClientRig.find;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.plugin.def.client.multicultivator.DeviceMultiCultivatorOD;
import psi.bioreactor.plugin.def.client.ppump.DevicePeristalticPump;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class TurbidostatControlPanelTest {

    final ClientRig rig = new ClientRig();

    /** A multi-cultivator whose vessel 1 has the licensed turbidostat (OD 680 nm, its default in-flow key), with
     * peristaltic pump #2 in its group. */
    Device start() throws Exception {
        // Mirrored before the multi-cultivator, this gives the rig pump #2, whose pumps-2.pump key
        // the in-flow choice later selects.
        rig.mirror(new SimInstrument("PeristalticPump", 2), psi.bioreactor.plugin.def.server.ppump.DevicePeristalticPump::new,
                DevicePeristalticPump::new);
        return rig.mirror(new SimInstrument("MultiCultivator-OD", 1), (info, list) -> new psi.bioreactor.plugin.def.server.multicultivator.DeviceMultiCultivatorOD(info, list) {
            @Override
            protected void initSubSystems() {
                super.initSubSystems();
                // The server sub-system starts with vessel 1's 680 nm sensor and the cultivator's
                // own pumps-0.pump as in-flow.
                addSubSystem(new psi.bioreactor.plugin.def.server.common.turbidostat.TurbidostatSubSystem(this, 0, "od-sensors-1.od-680", "pumps-0.pump", false));
            }
        }, (info, list) -> new DeviceMultiCultivatorOD(info, list) {
            @Override
            protected void initSubSytems() {
                super.initSubSytems();
                addSubSystem(new TurbidostatSubSystem(this, 0, true));
            }
        });
    }

    @Test
    void odSensorAndInFlowChoicesReachTheRegulatorAndTheAnswersShow() throws Exception {
        Device dev = start();
        var srv = rig.server.getDeviceList().getDevice(dev.getKey());
        TurbidostatSubSystem sys = ClientRig.sys(dev, "turbidostat-1");
        ControlPanel panel = edt(() -> sys.createControlDeckPanels()[0]);
        JComboBox<?> od = find(panel, JComboBox.class, "odSelectionCombo"), in = find(panel, JComboBox.class, "flowSelectionCombo");
        assertEquals("OD 680 #1, true", od.getSelectedItem() + "," + in.getSelectedItem() + in.isVisible());
        act(() -> {
            od.setSelectedIndex(1); // 720 nm
            in.setSelectedIndex(1); // the peristaltic pump
        });
        // Waits until the server's answers have updated the client sub-system's keys.
        Server.await(() -> sys.odSensKey.endsWith("720") && "pumps-2.pump".equals(sys.inFlowRegKey)); // the server's answers
        ConfigSession cfg = ConfigSession.getInstance();
        // The server keeps both choices as properties of the od-reg accessory.
        assertEquals("720 pumps-2.pump", cfg.getDeviceAccessoryProperty(srv, "turbidostat-1.od-reg", "odSensor", null) + " "
                + cfg.getDeviceAccessoryProperty(srv, "turbidostat-1.od-reg", "inFlowReg", null));
        rig.send(srv, "turbidostat-1", "set-od-selection", "od-sensors-1.od-680"); // as another client would
        Server.await(() -> od.getSelectedIndex() == 0);

        act(panel::unregister);
        rig.send(srv, "turbidostat-1", "set-od-selection", "od-sensors-1.od-720");
        Server.await(() -> sys.odSensKey.endsWith("720"));
        // The 720 from the server reached the sub-system but not the unregistered panel's combo.
        assertEquals(0, edt(od::getSelectedIndex));
    }
}
