// Stand-in for the host's psi.bioreactor.core.protocol.EmptyProtocolException: an accessory has no
// phase type a protocol stage could start with.
package psi.bioreactor.core.protocol;

public class EmptyProtocolException extends Exception {

    public EmptyProtocolException(String message) {
        super(message);
    }
}
