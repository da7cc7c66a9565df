// Stand-in for the host's psi.bioreactor.message.packet.PacketOperationHandler: an extra packet
// listener, for one operation or (no operation given) for all.
package psi.bioreactor.message.packet;

import psi.bioreactor.core.communication.packet.ParBase;

public abstract class PacketOperationHandler {

    private final String operation;

    public PacketOperationHandler() {
        this(null);
    }

    public PacketOperationHandler(String operation) {
        this.operation = operation;
    }

    /** Whether this handler wants the packet of that operation. */
    public boolean accepts(String op) {
        return operation == null || operation.equals(op);
    }

    public abstract void handlePacket(Object connId, String operation, ParBase par, boolean isError);
}
