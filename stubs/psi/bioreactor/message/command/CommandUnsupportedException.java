// Stand-in for the host's psi.bioreactor.message.command.CommandUnsupportedException: the device does not support a command.
package psi.bioreactor.message.command;

public class CommandUnsupportedException extends CommandException {

    public CommandUnsupportedException(String message) {
        super(message);
    }
}
