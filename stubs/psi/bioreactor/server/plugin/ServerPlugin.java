// Stand-in for the host's psi.bioreactor.server.plugin.ServerPlugin: the server-side factory a plug-in provides
// (transport -> dispatcher -> stub -> device).
package psi.bioreactor.server.plugin;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceListSubSystem;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.server.live.DeviceSubSystem;

public interface ServerPlugin {

    Dispatcher<? extends DeviceIncomingMessage, ? extends DeviceOutgoingMessage> createDispatcher(Transport transport);

    <I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> DeviceStub<I, O> createStub(Dispatcher<I, O> disp);

    <I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> Device<I, O> createDevice(DeviceStub<I, O> stub,
            DeviceListSubSystem deviceListSys) throws CommandException, MessageException;

    DeviceSubSystem createSubSystem(String systemName, Device<?, ?> device);

    Transport createTransport(Object connId);

    Object[] configuredDevices(ConfigSession cfg);
}
