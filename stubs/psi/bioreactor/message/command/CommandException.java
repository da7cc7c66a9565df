// Stand-in for the host's psi.bioreactor.message.command.CommandException: a command could not be built or understood.
package psi.bioreactor.message.command;

public class CommandException extends Exception {

    public CommandException(String message) {
        super(message);
    }
}
