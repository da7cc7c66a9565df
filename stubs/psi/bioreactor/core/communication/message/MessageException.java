// Stand-in for the host's psi.bioreactor.core.communication.message.MessageException: a message could not be sent or answered.
package psi.bioreactor.core.communication.message;

public class MessageException extends Exception {

    public MessageException(String message) {
        super(message);
    }

    public MessageException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
