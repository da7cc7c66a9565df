/*
 * Exposes one integer parameter of device replies as a read-only accessory derived from an OD
 * sensor, keyed by the sensor's key plus a suffix such as FL or BG. The constructor copies the
 * sensor's name, graph colour and a raw-prefixed unit into an ArtificialAccessoryBase.
 * initializeState resets the value to NaN, and each handled reply then copies the parameter at
 * position idx. Scheduled updates, actions and error checking do nothing.
 */
package psi.bioreactor.plugin.def.server.common.od;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.ArtificialAccessoryBase;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.server.accessories.ErrorStateChecker;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.live.DeviceSubSystem;

public class OdRaw extends ServerAccessoryBase<ArtificialAccessoryBase, DeviceSubSystem> {

    public static final String FL = "-fl";
    public static final String BG = "-bg";
    /**
     * Position of the integer parameter that handleValueChanged reads from each incoming message.
     */
    private int idx;

    public OdRaw(DeviceSubSystem sys, ServerAccessoryBase<?, ?> odSensor, String suffix, int idx) {
        super(new ArtificialAccessoryBase(odSensor.getKey() + suffix,
                AccessoryBase.appendName(odSensor.getName(), suffix),
                odSensor.getGraphColor(),
                "_raw_" + odSensor.getUnit(),
                "0", Double.NaN, Double.NaN), sys);
        this.idx = idx;
    }

    @Override
    public void initializeState(LiveExperimentSubSystem expSys) {
        super.initializeState(expSys);
        // The value stays NaN until the first reply is handled after initialization.
        setValue(Double.NaN);
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        // Every reply is accepted and overwrites the value, so only the latest reading is kept.
        setValue(answer.getIntParam(idx));
        return true;
    }

    @Override
    public void handleValueUpdate(int actionTimeTenths) {
        // do nothing
    }

    @Override
    public Boolean doAction(int upTimeSec) {
        // do nothing
        return null;
    }

    @Override
    public void setErrorStateChecker(ErrorStateChecker stateChecker) {
        // can have no errors
    }
}
