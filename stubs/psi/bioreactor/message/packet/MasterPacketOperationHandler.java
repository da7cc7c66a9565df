// Stand-in for the host's psi.bioreactor.message.packet.MasterPacketOperationHandler: the one handler
// of a sub-system that receives every packet addressed to it from the other side.
package psi.bioreactor.message.packet;

import psi.bioreactor.core.communication.packet.ParBase;

public abstract class MasterPacketOperationHandler {

    public abstract void handlePacket(Object connId, String operation, ParBase par, boolean isError) throws Exception;
}
