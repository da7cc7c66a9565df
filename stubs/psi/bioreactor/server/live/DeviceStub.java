// Stand-in for the host's psi.bioreactor.server.live.DeviceStub: the handler of a connection before a device
// exists. It learns the device's type and id with its init messages; once they are answered, the device list
// asks the plug-in for the device.
package psi.bioreactor.server.live;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.module.ModuleException;

public abstract class DeviceStub<I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> {

    private static final Logger logger = Logger.getLogger(DeviceStub.class.getName());

    protected final Init init = new Init(this::initialized);
    protected final Dispatcher<I, O> hwDispatcher;

    private final DeviceInfo info;
    private volatile boolean changed;
    private volatile Device<I, O> device;
    DeviceListSubSystem deviceList;

    protected DeviceStub(Dispatcher<I, O> dispatcher) {
        hwDispatcher = dispatcher;
        info = new DeviceInfo(dispatcher.getTransport().getConnId());
    }

    public DeviceInfo getInfo() {
        return info;
    }

    public Dispatcher<I, O> getDispatcher() {
        return hwDispatcher;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    protected boolean wasChanged() {
        return changed;
    }

    protected Device<I, O> getDevice() {
        return device;
    }

    @SuppressWarnings("unchecked")
    void setDevice(Device<?, ?> device) {
        this.device = (Device<I, O>) device;
    }

    public String getKey() {
        return hwDispatcher.getTransport().getKey();
    }

    protected Object getConnId() {
        return info.getConnId();
    }

    protected String getType() {
        return info.getType();
    }

    protected int getId() {
        return info.getId();
    }

    public abstract Object getSupportedCommands();

    protected abstract O prepareSend(Object connId, Object id, Object... args) throws MessageException;

    private void send(boolean isInit, Object id, Object... args) {
        try {
            O msg = prepareSend(getConnId(), id, args);
            if (isInit) {
                init.add();
                msg.context().put("_init_", true);
            }
            hwDispatcher.send(msg);
        } catch (MessageException e) {
            logger.severe(getKey() + ": " + e.getMessage());
        }
    }

    protected void sendInitMessage(Object id, Object... args) {
        send(true, id, args);
    }

    protected void sendMessage(Object id, Object... args) {
        send(false, id, args);
    }

    protected int nextAuxId() {
        return deviceList.nextAuxId();
    }

    protected void connectedStartup() {
    }

    public void startup() throws ModuleException {
        connectedStartup();
        init.addInit();
    }

    public void shutdown() throws ModuleException {
        if (device != null)
            device.shutdown();
    }

    /** The device sent nothing sensible: its device is dropped. */
    protected void disconnect() throws ModuleException {
        logger.warning(getKey() + ": disconnected");
        shutdown();
    }

    private void initialized() {
        if (deviceList != null)
            deviceList.attachDevice(this);
    }
}
