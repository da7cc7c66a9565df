// Stand-in for the host's psi.bioreactor.core.communication.dispatch.Dispatcher: sends one protocol's messages over a
// transport and hands the answers and events to its listeners.
package psi.bioreactor.core.communication.dispatch;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.communication.transport.Transport;

public interface Dispatcher<I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> {

    String getProtocol();

    Transport getTransport();

    void addMessageListener(MessageListener<I> l);

    void removeMessageListener(MessageListener<I> l);

    void send(O message);

    /** Sends and waits (bounded) until the answer has been handed to the listeners. */
    I sendSync(O message) throws psi.bioreactor.core.communication.message.MessageException, InterruptedException;
}
