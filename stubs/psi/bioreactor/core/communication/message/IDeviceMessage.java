// Stand-in for the host's psi.bioreactor.core.communication.message.IDeviceMessage: a message to or from a device.
package psi.bioreactor.core.communication.message;

import psi.bioreactor.core.scripting.PropertyMap;

public interface IDeviceMessage {

    Object getId();

    int getIntParam(int index);

    double getDoubleParam(int index);

    boolean getBoolParam(int index);

    PropertyMap context();
}
