package psi.bioreactor.plugin.def.server.br.level;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.br.level.LevelSensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;

public class LevelSensor extends ServerAccessoryBase<LevelSensorBase, LevelSubSystem> {
    private int fluctuationsPeriodTenths;
    private int lastChangedTenths = -1;
    private int lastLevel = 255;

    public LevelSensor(int type, LevelSubSystem subSys) {
        super(new LevelSensorBase(type, subSys.getKey()), subSys);

        fluctuationsPeriodTenths = readAccessoryIntProperty("fluctuationTimeoutSec", 16) * 10;
    }

    @Override
    public void initializeState(LiveExperimentSubSystem expSys) {
        super.initializeState(expSys);

        lastChangedTenths = -1;
        lastLevel = 255;
    }

    public Boolean doAction(int upTimeSec) {
        sendActionCommand((short) 1211, getSensorType());
        return null; // call handleAccessoryResponse when the device responses (as usual)
    }

    public int getSensorType() {
        return getBase().getSensorType();
    }

    public int getInitialReportingPeriod() {
        return 4;
    }

    public boolean isStable(int upTimeTenths) {
        return lastChangedTenths >= 0 && upTimeTenths - lastChangedTenths > fluctuationsPeriodTenths;
    }

    /* Allow fluctuations of the sensor values.
     * If there were no changes during fluctuationsTimeout
     * the state is switched to 'stabilized'.
     * Until then, the level increased by 1000 is sent.
     * The fluctuationsTimeout is reset when a new value arrives.
     *
     * level == 3 -- critical; an error is set
     * level > 3 -- some problem; an error is set
     */

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        int level = answer.getIntParam(0);

        if (!Value.valuesEqual(lastLevel, level, 0)) {
            lastLevel = level;
            lastChangedTenths = timeTenths;
        }

        int newVal = isStable(timeTenths) ? level : level + 1000;
        setValue(newVal);
        if (level == 3) {
            setError("Critical");
            return false;
        } else if (level > 3) {
            setError("Error " + level);
            return false;
        } else
            return true;
    }

    @Override
    public AccessoryConfig buildUConfig() {
        return super.buildUConfig()
                .addUConfig("fluctuationTimeoutSec", fluctuationsPeriodTenths/10,
                        0, 60*60, null,
                        "How long (seconds) the water level must be stabilized before switching the state");
    }

    @Override
    public void applyUConfig(AccessoryConfig accConfig) {
        super.applyUConfig(accConfig);
        Integer ivalue = (Integer)accConfig.getValue("fluctuationTimeoutSec");
        if (ivalue != null)
            fluctuationsPeriodTenths = ivalue*10;
    }
}
