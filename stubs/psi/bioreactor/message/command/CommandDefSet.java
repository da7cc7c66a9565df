// Stand-in for the host's psi.bioreactor.message.command.CommandDefSet: the command definitions of one device type.
// Plain: every id is accepted (the device itself answers 200 to one it does not know); the set knows the base
// commands and every id asked for since.
package psi.bioreactor.message.command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import psi.bioreactor.core.command.CommandDef;

public class CommandDefSet {

    private final Map<Integer, CommandDef> defs = new TreeMap<>();

    private CommandDefSet() {
        CommandDefs.COMMANDS.forEach((id, n) -> def(id, true));
        CommandDefs.ANSWERS.forEach((id, n) -> def(id, false));
    }

    public static CommandDefSet create(String deviceType) throws IOException {
        if (deviceType == null || deviceType.isEmpty())
            throw new IOException("No device type");
        return new CommandDefSet();
    }

    private synchronized CommandDef def(int id, boolean isCmd) {
        return defs.computeIfAbsent(isCmd ? id : -id - 1, k -> {
            String n = (isCmd ? CommandDefs.COMMANDS : CommandDefs.ANSWERS).get(id);
            return new CommandDef((short) id, CommandDefs.name(id, isCmd), isCmd, n != null && n.startsWith("!"));
        });
    }

    public CommandDef getDefinition(short id, boolean isCmd) throws CommandException {
        return def(id, isCmd);
    }

    public synchronized Collection<CommandDef> allDefinitions(boolean includeModCmds) {
        Collection<CommandDef> all = new ArrayList<>();
        for (CommandDef d : defs.values())
            if (includeModCmds || !d.isModifying())
                all.add(d);
        return all;
    }
}
