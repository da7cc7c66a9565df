// Stand-in for the host's psi.bioreactor.message.command.CommandDataProcessor: decodes a transport's "command"
// protocol data with the definitions of the connected device type.
package psi.bioreactor.message.command;

import psi.bioreactor.core.communication.message.DataProcessor;

public class CommandDataProcessor implements DataProcessor {

    private CommandDefSet set;

    public void setSet(CommandDefSet set) {
        this.set = set;
    }
}
