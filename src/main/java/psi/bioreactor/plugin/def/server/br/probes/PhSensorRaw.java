/*
 * Publishes a pH sensor's reading unchanged as a separate artificial accessory. Its key and name
 * take a "-raw" suffix, its color matches the sensor and its unit gets a "_raw_" prefix. The first
 * double parameter of each device reply becomes the value, and the value starts as NaN for every
 * experiment.
 */
package psi.bioreactor.plugin.def.server.br.probes;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.ArtificialAccessoryBase;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;

public class PhSensorRaw extends ServerAccessoryBase<ArtificialAccessoryBase, ProbesSubSystem> {
    public PhSensorRaw(ProbesSubSystem sys, PhSensor phSensor) {
        super(new ArtificialAccessoryBase(
                phSensor.getKey() + "-raw",
                AccessoryBase.appendName(phSensor.getName(), "-raw"),
                phSensor.getGraphColor(),
                "_raw_" + phSensor.getUnit(),
                "0",
                Double.NaN, Double.NaN), sys);
    }

    @Override
    public void initializeState(LiveExperimentSubSystem expSys) {
        super.initializeState(expSys);
        // Clears any reading left over from an earlier experiment.
        setValue(Double.NaN);
    }

    public void handleValueUpdate(int actionTimeTenths) { }

    public Boolean doAction(int upTimeSec) {
        return null;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        // Always reports success, and the value is not checked.
        setValue(answer.getDoubleParam(0));
        return true;
    }
}
