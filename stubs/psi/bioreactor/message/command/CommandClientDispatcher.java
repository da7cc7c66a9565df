// Stand-in for the host's psi.bioreactor.message.command.CommandClientDispatcher: the dispatcher of the "command"
// protocol on one transport.
package psi.bioreactor.message.command;

import psi.bioreactor.core.communication.dispatch.DispatcherBase;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.watchdog.IWatchDog;

public class CommandClientDispatcher extends DispatcherBase<Command, Command> {

    public CommandClientDispatcher(Transport transport, IWatchDog watchDog) {
        super(transport);
    }

    @Override
    public String getProtocol() {
        return "command";
    }

    @Override
    public void send(Command cmd) {
        cmd.setConnId(getTransport().getConnId());
        super.send(cmd);
    }

    @Override
    public Command sendSync(Command cmd) throws psi.bioreactor.core.communication.message.MessageException, InterruptedException {
        cmd.setConnId(getTransport().getConnId());
        return super.sendSync(cmd);
    }
}
