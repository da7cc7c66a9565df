// Stand-in for the host's psi.bioreactor.core.communication.packet.PacketSerializable:
// a value that turns itself into a packet value tree and back.
package psi.bioreactor.core.communication.packet;

import java.io.IOException;

public interface PacketSerializable {

    ParBase serialize();

    void deserialize(ParBase par) throws IOException;
}
