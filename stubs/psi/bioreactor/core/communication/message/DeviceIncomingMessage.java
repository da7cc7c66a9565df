// Stand-in for the host's psi.bioreactor.core.communication.message.DeviceIncomingMessage: an answer or event from a device.
package psi.bioreactor.core.communication.message;

public interface DeviceIncomingMessage extends IDeviceMessage {

    boolean isError();

    IDeviceMessage getPeer();

    String getStringParam(int index);
}
