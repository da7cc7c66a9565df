// Stand-in for the host's psi.bioreactor.server.experiment.live.LiveExperimentSubSystem: the experiment of a group,
// running from the group's creation: its time base, its events, and the clients' experiment packets.
package psi.bioreactor.server.experiment.live;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.DeviceSubSystem;
import psi.bioreactor.server.live.Group;

public class LiveExperimentSubSystem {

    private static final Logger logger = Logger.getLogger(LiveExperimentSubSystem.class.getName());

    private final Group group;
    private final int startSec = Server.getInstance().getUpTimeSec();
    private final List<String> events = new CopyOnWriteArrayList<>();

    public LiveExperimentSubSystem(Group group) {
        this.group = group;
    }

    public int getDurationSec() {
        return Server.getInstance().getUpTimeSec() - startSec;
    }

    public boolean isRecording() {
        return false;
    }

    public boolean isStarted() {
        return true;
    }

    public double getLastDBValue(String accKey) {
        return Double.NaN;
    }

    public void clearProtocolCycles(Object connId, List<? extends ServerAccessoryBase<?, ?>> accs) {
        for (ServerAccessoryBase<?, ?> acc : accs)
            if (acc != null)
                acc.setRunningProtoConfig(null);
    }

    public void addProtocolHistory() {
    }

    public void sendPacketToAll(String operation, Object... params) {
        Server.getInstance().getLink().toClient(null, null, "experiment", operation, params);
    }

    /** An experiment event: logged and kept as "TYPE: message". */
    public void addEvent(WatchDogEventType type, String message) {
        logger.info(type + ": " + message);
        events.add(type + ": " + message);
    }

    public List<String> getEvents() {
        return events;
    }

    /** A client's experiment packet: set-in-calibration [accKey, bool]. */
    public void receivePacket(Object connId, String op, ParBase par) {
        if ("set-in-calibration".equals(op)) {
            ServerAccessoryBase<?, ?> acc = group.getAccessory(par.getItem(0).getString());
            for (DeviceSubSystem sys : group.getSubSystems(DeviceSubSystem.class))
                sys.setInCalibration(acc, par.getItem(1).getBool());
        }
    }
}
