// Stand-in for the host's psi.bioreactor.core.communication.message.MessageListener: receives the answers and events a dispatcher gets.
package psi.bioreactor.core.communication.message;

public interface MessageListener<T> {

    boolean interested(T message);

    void receivedMessage(T message);
}
