// Stand-in for the host's psi.bioreactor.server.Server: the server program. It holds the plug-in's device list,
// the client packet link (packets from clients go to the device, sub-system, accessory or experiment they name),
// the firmware repository, the one local person (sign-in stand-in), the user notifications, and the one-second tick.
// The licence stand-in refuses every feature.
package psi.bioreactor.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.watchdog.IWatchDog;
import psi.bioreactor.server.firmware.FwUpgradesChecker;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceListSubSystem;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.server.plugin.ServerPlugin;
import psi.bioreactor.sim.PacketLink;

public class Server {

    private static final Logger logger = Logger.getLogger(Server.class.getName());

    private static volatile Server instance;

    private final PacketLink link;
    private final DeviceListSubSystem deviceList;
    private final FwUpgradesChecker fwChecker = new FwUpgradesChecker();
    private final PersonBase person = new PersonBase();
    private final List<String> notifications = new CopyOnWriteArrayList<>();
    private volatile int upTimeSec;

    public Server(ServerPlugin plugin, PacketLink link) {
        this.link = link;
        deviceList = new DeviceListSubSystem(plugin);
        link.connectServer(this::receive);
        instance = this;
    }

    public static Server getInstance() {
        return instance;
    }

    public static boolean hasFeature(Feature feature) {
        return false;
    }

    /** Each notification is logged and kept as "category/TYPE: message". */
    public static IWatchDog getWatchDog() {
        return (category, type, message) -> {
            logger.warning(category + "/" + type + ": " + message);
            instance.notifications.add(category + "/" + type + ": " + message);
        };
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public static void logEvent(Logger logger, Level level, String category, String message) {
        logger.log(level, "[" + category + "] " + message);
    }

    public static PersonBase getPerson(Object connId) {
        return instance.person;
    }

    /** Raw values are recorded when the config says so ("record-raws"). */
    public boolean isRecordingRaws() {
        return ConfigSession.getInstance().getBoolProperty("record-raws", false);
    }

    public Server getServerSubSystem() {
        return this;
    }

    public FwUpgradesChecker getFwUpgradeChecker() {
        return fwChecker;
    }

    public PacketLink getLink() {
        return link;
    }

    public DeviceListSubSystem getDeviceList() {
        return deviceList;
    }

    /** Connects an instrument's transport: the plug-in's dispatcher and stub take it from there. */
    public DeviceStub<?, ?> connect(Transport transport) throws Exception {
        return deviceList.connect(transport);
    }

    public int getUpTimeSec() {
        return upTimeSec;
    }

    /** The one-second tick: devices, sub-systems and accessories act (accessories with their ProtoConfig). */
    public void tick(int upTimeSec) {
        this.upTimeSec = upTimeSec;
        deviceList.tick(upTimeSec);
    }

    /** Waits (at most 10 s) until the condition holds; for tests and the start. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("Timed out");
            Thread.sleep(10);
        }
    }

    private void receive(Object connId, String deviceKey, String target, String op, ParBase par, boolean isError) {
        Device<?, ?> dev = deviceList.getDevice(deviceKey);
        if (dev == null)
            link.toClient(connId, deviceKey, target, "#" + op, "No such device");
        else
            dev.receivePacket(connId, target, op, par, isError);
    }
}
