/*
 * Checks that the level panel's mode combo sends "set-mode" only while the panel is registered.
 * The PBR-25 client device gets a LevelSubSystem through an anonymous subclass, and the panel is
 * built by hand around it. Packets are spied only after the panel exists.
 */
package psi.bioreactor.plugin.def.client.br.level;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static psi.bioreactor.plugin.def.client.ClientRig.act;

import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.plugin.def.client.br.DevicePhotobioreactor25;
import psi.bioreactor.sim.SimInstrument;

@SuppressWarnings("deprecation")
class LevelControlPanelTest {

    @Test
    void modeChoiceGoesToTheLevelSubSystemUntilUnregistered() throws Exception {
        ClientRig rig = new ClientRig();
        Device dev = rig.mirror(new SimInstrument("Photobioreactor-25", 1), psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor25::new,
                (info, list) -> new DevicePhotobioreactor25(info, list) {
                    @Override
                    protected void initSubSytems() {
                        super.initSubSytems();
                        addSubSystem(new LevelSubSystem(this)); // as with the chemostat licensed
                    }
                });
        // Swing components are created on the event thread.
        LevelControlPanel panel = ClientRig.edt(() -> new LevelControlPanel(ClientRig.sys(dev, "levels"))); // its sub-system puts it on no desk
        JComboBox<?> mode = ClientRig.find(panel, JComboBox.class, null);
        List<String> sent = rig.spy();
        act(() -> mode.setSelectedIndex(1)); // always active
        act(panel::unregister);
        // This change comes after unregister. After the flush delivers pending packets, only the
        // first selection appears among the sent packets.
        act(() -> mode.setSelectedIndex(0));
        rig.link.flush();
        assertEquals("[levels set-mode 1]", sent.toString()); // which the server's level sub-system no longer reads
    }
}
