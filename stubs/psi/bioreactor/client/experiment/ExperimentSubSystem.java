// Stand-in for the host client's psi.bioreactor.client.experiment.ExperimentSubSystem: the client
// proxy of a group's experiment. It holds the protocol and the running experiment, talks to the server
// under the target "experiment", and hands the server's experiment packets to its operation handlers
// ("acc-control" [accKey, controller or null] first marks which accessory the protocol drives).
package psi.bioreactor.client.experiment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.Group;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.experiment.Experiment;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.message.packet.PacketOperationHandler;

public class ExperimentSubSystem {

    private final Group group;
    private final List<PacketOperationHandler> handlers = new CopyOnWriteArrayList<>();
    private volatile Protocol protocol = new Protocol();
    private volatile Experiment experiment;

    public ExperimentSubSystem(Group group) {
        this.group = group;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    /** The running experiment, null before one is started. */
    public Experiment getExperiment() {
        return experiment;
    }

    public void startExperiment(Experiment experiment, Protocol protocol) {
        this.experiment = experiment;
        this.protocol = protocol;
        sendPacketC("start-experiment", experiment.info.name, experiment.info.getPlannedDurationSec());
    }

    public void addOperationHandler(PacketOperationHandler h) {
        handlers.add(h);
    }

    public void removeOperationHandler(PacketOperationHandler h) {
        handlers.remove(h);
    }

    /** Sends to the server's experiment of the group (device key: the group's first device). */
    public void sendPacketC(String operation, Object... params) {
        List<Device> devs = group.devices();
        if (!devs.isEmpty())
            devs.get(0).getDeviceListSys().getServer().send(devs.get(0).getKey(), "experiment", operation, params);
    }

    public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
        if ("acc-control".equals(op) && !isError) {
            ClientAccessoryBase<?, ?> acc = group.getAccessory(par.getItem(0).getString());
            ParBase by = par.getArray().length > 1 ? par.getItem(1) : null;
            if (acc != null)
                acc.getBase().setControlledBy(by == null ? null : by.getString(), by != null && !by.isNull());
        }
        for (PacketOperationHandler h : handlers)
            if (h.accepts(op))
                h.handlePacket(connId, op, par, isError);
    }
}
