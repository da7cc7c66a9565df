/*
 * Exercises the client's command device for a simulated bootloader, reached through a client rig
 * with the plug-in loaded. The tests check that a command travels to the instrument and its answer
 * comes back. They check that command definitions are fetched once and handed to a callback on the
 * event thread, and that a change of the instrument's type clears them and notifies who-changed
 * listeners. start() must run first in each test: it waits for the announced device to be
 * initialized and gives the rig's client admin and developer roles.
 */
package psi.bioreactor.plugin.def.client.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.plugin.def.client.ClientRig;
import psi.bioreactor.server.Server;
import psi.bioreactor.sim.SimInstrument;

class CommandDeviceTest {

    final ClientRig rig = new ClientRig().withPlugin();
    final SimInstrument sim = new SimInstrument("Bootloader", 2);

    /** The bootloader the client made when the server announced it. */
    CommandDevice start() throws Exception {
        rig.connect(sim);
        Server.await(() -> rig.list.devices().size() == 1 && rig.list.devices().get(0).isInitialized());
        // The roles are set only after the device is initialized, and before any command below is
        // sent.
        Server.getPerson(ClientRig.CLIENT).setRoles(Role.ADMIN, Role.DEVELOPER);
        return (CommandDevice) rig.list.devices().get(0);
    }

    @Test
    void commandReachesTheInstrumentAndTheAnswerComesBack() throws Exception {
        CommandDevice dev = start();
        dev.sendCommand(12, new Object[] {"Spare board"});
        // Takes the first non-error "command" answer; its first item echoes the command number 12.
        ParBase ok = rig.await(p -> p.op().equals("command") && !p.isError()).par();
        assertEquals(12, ok.getItem(0).getInt());
        assertEquals(100, ok.getItem(1).getInt());
        // The string given with the command ended up in the simulator's state under 11.
        assertEquals("Spare board", sim.state(11)[0]);
    }

    @Test
    void definitionsArriveOnTheEventThreadWithoutModifyingOnesUnlessAsked() throws Exception {
        CommandDevice dev = start();
        dev.sendCommand(1004, new Object[0]); // to the userland: a Photobioreactor-041 with modifying commands
        Server.await(() -> dev.toString().startsWith("Photobioreactor-041"));
        AtomicInteger onEdt = new AtomicInteger();
        // The callback adds 1 on the event thread and 100 anywhere else, so the total shows both
        // how many calls ran and whether any ran off that thread.
        dev.requestCommandDefinitions(() -> onEdt.addAndGet(EventQueue.isDispatchThread() ? 1 : 100));
        Server.await(() -> onEdt.get() > 0);
        // With false, modifying commands are left out; with true they are included.
        assertTrue(dev.commandDefinitions(false).stream().noneMatch(CommandDef::isModifying));
        assertTrue(dev.commandDefinitions(true).stream().anyMatch(CommandDef::isModifying));
        assertNotNull(dev.getDefinition((short) 11, true));
        dev.requestCommandDefinitions(() -> onEdt.addAndGet(EventQueue.isDispatchThread() ? 1 : 100)); // known: not asked again
        Server.await(() -> onEdt.get() > 1);
        // A total of exactly 2 means both callbacks ran on the event thread, and the packet count
        // below shows the second request was answered from the definitions already held.
        assertEquals(2, onEdt.get());
        assertEquals(1, rig.packets.stream().filter(p -> p.op().equals("command-definitions")).count());
    }

    @Test
    void typeChangeClearsTheDefinitionsAndTellsTheListener() throws Exception {
        CommandDevice dev = start();
        AtomicInteger changes = new AtomicInteger();
        dev.addWhoChangedListener(changes::incrementAndGet);
        // A null callback is accepted when only the fetch is wanted.
        dev.requestCommandDefinitions(null);
        Server.await(() -> dev.commandDefinitions(true) != null);
        dev.sendCommand(1004, new Object[0]); // the instrument starts its userland
        rig.await("type");
        assertEquals("Photobioreactor-041 #2", dev.toString());
        // The type change dropped the definitions fetched above, and the listener fired once.
        assertNull(dev.commandDefinitions(true));
        assertEquals(1, changes.get());
        // Injects a "type" packet directly on the link, naming the type the device already has.
        rig.link.toClient(null, dev.getKey(), null, "type", "Photobioreactor-041"); // the same type again
        rig.link.flush();
        // The count is still 1, because a repeated identical type does not notify listeners.
        assertEquals(1, changes.get());
    }
}
