// Stand-in for the host's psi.bioreactor.core.command.ICommandSender: what the command console needs
// from a device: send a numbered command and know the device's command definitions.
package psi.bioreactor.core.command;

import java.util.Collection;

public interface ICommandSender {

    void sendCommand(Object id, Object... params);

    void requestCommandDefinitions(Runnable callback);

    Collection<CommandDef> commandDefinitions(boolean includeModCmds);

    CommandDef getDefinitionNoThrow(short id, boolean isCmd);
}
