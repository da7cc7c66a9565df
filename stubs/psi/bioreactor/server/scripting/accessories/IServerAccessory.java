// Stand-in for the host's psi.bioreactor.server.scripting.accessories.IServerAccessory: the scripting view of a
// server accessory.
package psi.bioreactor.server.scripting.accessories;

import java.awt.Color;

import psi.bioreactor.server.live.Device;

public interface IServerAccessory {

    String getKey();

    String getName();

    Color getGraphColor();

    double getValue();

    boolean hasError();

    boolean isAlive();

    boolean wasMeasured(int upTimeSec, int maxAgeSec);

    double getWeightedAvgValue(int measures, double weight);

    int getSuspendTimeout();

    Device<?, ?> getDevice();
}
