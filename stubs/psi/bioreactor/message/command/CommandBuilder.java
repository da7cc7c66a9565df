// Stand-in for the host's psi.bioreactor.message.command.CommandBuilder: builds commands and synthetic answers.
package psi.bioreactor.message.command;

public final class CommandBuilder {

    private CommandBuilder() {
    }

    public static Command buildCommandA(CommandDefSet set, short id, Object[] args) throws CommandException {
        set.getDefinition(id, true);
        return new Command(id, args);
    }

    public static Command buildAnswer(CommandDefSet set, short answerId) throws CommandException {
        set.getDefinition(answerId, false);
        return Command.reply(answerId);
    }
}
