// Stand-in for the host's psi.bioreactor.core.communication.packet.ParString: a string packet value.
package psi.bioreactor.core.communication.packet;

public class ParString extends ParBase {

    public ParString(String value) {
        super(value);
    }
}
