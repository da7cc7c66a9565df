/*
 * Water level reading. doAction polls the device with command 1110 and returns null.
 * handleValueChanged stores the reported integer level as both the value and lastLevel, and when
 * the level is 0 it sets error "Low" and returns false.
 */
package psi.bioreactor.plugin.def.server.multicultivator.level;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.multicultivator.WaterLevelBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;

public class WaterLevel extends ServerAccessoryBase<WaterLevelBase, WaterSubSystem> {
    int lastLevel;

    public WaterLevel(WaterSubSystem sys) {
        super(new WaterLevelBase(sys.getKey()), sys);
    }

    @Override
    public void initializeState(LiveExperimentSubSystem expSys) {
        super.initializeState(expSys);
        // With -1 stored, levelChanged reports a change for any first reading other than -1, so
        // WaterSubSystem forwards it.
        lastLevel = -1;
    }

    public Boolean doAction(int upTimeSec) {
        sendActionCommand((short) 1110);
        return null;
    }

    public int getInitialReportingPeriod() {
        return 30;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        int level = answer.getIntParam(0);
        lastLevel = level;
        setValue(level);

        if (level == 0) {
            setError("Low");
            return false;
        }
        return true;
    }

    boolean levelChanged(int level) {
        return lastLevel != level;
    }
}
