/*
 * Checks the first control-deck panel of a gas mixer against a simulated mixer. The mode combo,
 * the CO2-in-air checkbox and field, and the flow-warning field are found by name. shown() packs
 * their state into one string, so a whole panel state can be checked in one comparison. One test
 * follows user input to the simulator and back. The other checks that an experiment locks the mode
 * and that an unregistered panel ignores later server changes.
 */
package psi.bioreactor.plugin.def.client.gasmixer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static psi.bioreactor.plugin.def.client.ClientRig.act;
import static psi.bioreactor.plugin.def.client.ClientRig.edt;
import static psi.bioreactor.plugin.def.client.ClientRig.find;
import static psi.bioreactor.plugin.def.client.ClientRig.type;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class GasMixerControlPanelTest {

    final ClientRig rig = new ClientRig();
    final SimInstrument sim = new SimInstrument("GasMixer", 1);
    /**
     * Set by open(), which each test calls before touching any component.
     */
    ControlPanel panel;
    JComboBox<?> mode;
    JCheckBox co2Check;
    ValidatedTextField co2, warn;

    /** The panel of a gas mixer with air, N2 and CO2 valves (CO2 in air can be set), in the absolute mode. */
    Device open() throws Exception {
        Device dev = rig.mirror(sim, psi.bioreactor.plugin.def.server.gasmixer.DeviceGasMixer::new, DeviceGasMixer::new);
        panel = edt(() -> ClientRig.sys(dev, "gas-mixer").createControlDeckPanels()[0]);
        mode = find(panel, JComboBox.class, "modeCombo");
        co2Check = find(panel, JCheckBox.class, "co2InAirCheck");
        co2 = find(panel, ValidatedTextField.class, "co2InAirField");
        warn = find(panel, ValidatedTextField.class, "flowWarnField");
        return dev;
    }

    /**
     * The format is the selected mode index, then the checkbox's selected and enabled flags joined
     * together, then the CO2 text joined with its enabled flag, then the warning text. For
     * example, "0 falsefalse 0false 5" means mode 0, an unchecked and disabled box, a disabled
     * field showing 0, and a warning of 5.
     */
    String shown() {
        return mode.getSelectedIndex() + " " + co2Check.isSelected() + co2Check.isEnabled() + " " + co2.getText() + co2.isEnabled() + " " + warn.getText();
    }

    @Test
    void modeCo2InAirAndFlowWarningReachTheServerAndTheAnswersShow() throws Exception {
        open();
        assertEquals("0 falsefalse 0false 5", edt(this::shown));
        act(() -> mode.setSelectedIndex(1)); // percents: CO2 in air can be mixed
        // The checkbox becomes enabled only once the mode change has come back from the server, so
        // the test waits for it.
        Server.await(() -> co2Check.isEnabled());
        act(() -> co2Check.doClick(0));
        // The CO2 field in turn becomes enabled only after the checked box is answered.
        Server.await(co2::isEnabled);
        type(co2, "400");
        type(warn, "12");
        // Answers arrive asynchronously, so the whole shown state is polled rather than asserted
        // once.
        Server.await(() -> "1 truetrue 400true 12".equals(shown()));
        Server.await(() -> "400.0 12".equals(sim.state(1072)[0] + " " + sim.state(1050)[0])); // the server echoes before it sends

        type(co2, "5001"); // 0-5000 ppm
        rig.link.flush();
        // After the flush, the refused 5001 has left the field and the simulator at 400.
        assertEquals("1 truetrue 400true 12", edt(this::shown));
    }

    @Test
    void experimentLocksTheModeAndUnregisterStopsFollowing() throws Exception {
        GasMixerSubSystem sys = ClientRig.sys(open(), "gas-mixer");
        // Both calls run in one event-thread task, so no server answer can come between them.
        act(() -> {
            panel.setInExperiment(true);
            panel.unregister();
        });
        // The experiment flag disables only the mode combo; the warning field stays editable.
        assertEquals("false true", mode.isEnabled() + " " + warn.isEnabled());
        // These requests bypass the panel and go straight from the sub-system to the server.
        sys.sendPacketC("set-flow-warn", 20);
        sys.sendPacketC("set-mode", 1);
        // The sub-system has taken both new values, yet the unregistered panel below still shows
        // the old ones.
        Server.await(() -> sys.getFlowMode() == 1 && sys.getFlowWarn() == 20);
        assertEquals("0 falsefalse 0false 5", edt(this::shown));
    }
}
