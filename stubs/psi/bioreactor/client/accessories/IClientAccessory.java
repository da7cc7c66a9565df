// Stand-in for the host client's psi.bioreactor.client.accessories.IClientAccessory: a client
// accessory as other client code sees it.
package psi.bioreactor.client.accessories;

import java.awt.Color;

import psi.bioreactor.client.live.DeviceSubSystem;

public interface IClientAccessory {

    String getKey();

    String getName();

    Color getGraphColor();

    DeviceSubSystem getSubSystem();

    double getMin();

    double getMax();
}
