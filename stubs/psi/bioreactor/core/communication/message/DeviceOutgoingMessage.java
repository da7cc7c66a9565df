// Stand-in for the host's psi.bioreactor.core.communication.message.DeviceOutgoingMessage: a message sent to a device.
package psi.bioreactor.core.communication.message;

public interface DeviceOutgoingMessage extends IDeviceMessage {
}
