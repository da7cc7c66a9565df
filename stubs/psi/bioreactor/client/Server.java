// Stand-in for the host client's psi.bioreactor.client.Server: the client's connection to the server
// (here the in-process PacketLink), the signed-in person's roles, the raw-recording flag, the event
// log and the licence check, which always refuses.
package psi.bioreactor.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.sim.PacketLink;

public class Server {

    private final PacketLink link;
    private final Object connId;
    private final DeviceListSubSystem deviceListSys;
    private final Set<Role> roles = Collections.synchronizedSet(EnumSet.noneOf(Role.class));
    private volatile boolean recordingRaws;
    private final EventLogger eventLogger = new EventLogger();

    /** Connects a client, known to the server as connId, to the link. */
    public Server(PacketLink link, Object connId) {
        this.link = link;
        this.connId = connId;
        deviceListSys = new DeviceListSubSystem(this);
        link.connectClient(deviceListSys);
    }

    /** No licence is installed: every feature is refused. */
    public boolean hasFeature(Feature f) {
        return false;
    }

    public boolean isRecordingRaws() {
        return recordingRaws;
    }

    public void setRecordingRaws(boolean recordingRaws) {
        this.recordingRaws = recordingRaws;
    }

    /** Whether the signed-in person has the role; the roles are the set from getRoles(). */
    public boolean hasAccess(Role role) {
        return roles.contains(role);
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public DeviceListSubSystem getDeviceListSys() {
        return deviceListSys;
    }

    public EventLogger getEventLogger() {
        return eventLogger;
    }

    /** Sends a packet to the server: to a device (target null), its sub-system or "experiment". */
    public void send(String deviceKey, String target, String op, Object... params) {
        link.toServer(connId, deviceKey, target, op, params);
    }

    /** The log of events the client shows a person (low water, sensor errors). */
    public static class EventLogger {

        private static final Logger logger = Logger.getLogger(EventLogger.class.getName());
        private final List<String> entries = Collections.synchronizedList(new ArrayList<>());

        public void addLog(Level level, String category, String message) {
            entries.add(level + " " + category + ": " + message);
            logger.log(level, category + ": " + message);
        }

        public List<String> entries() {
            return new ArrayList<>(entries);
        }
    }
}
