/*
 * Shows one level sensor's reading as text, wrapping a LevelSensorBase built from the given sensor
 * type and the subsystem key.
 */
package psi.bioreactor.plugin.def.client.br.level;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.br.level.LevelSensorBase;

public class LevelSensor extends ClientAccessoryBase<LevelSensorBase, LevelSubSystem> {

    public LevelSensor(int type, LevelSubSystem sys) {
        super(new LevelSensorBase(type, sys.getKey()), sys);
    }

    @Override
    public String getValueText() {
        String err = getError();
        if (err != null) {
            return err;
        }
        // An error wins over any value, and a NaN value shows as "N/A".
        double val = getValue();
        if (Double.isNaN(val)) {
            return "N/A";
        }
        String suff = "";
        int intVal = (int) val;
        // Codes at or above UNSTABLE_ADD carry an unstable mark: the offset is removed and "*" is
        // appended, so UNSTABLE_ADD + LEVEL_OK reads "OK*". The Critical case never gets the mark,
        // and unknown codes print the reduced number.
        if (intVal >= LevelSensorBase.UNSTABLE_ADD) {
            suff = "*";
            intVal -= LevelSensorBase.UNSTABLE_ADD;
        }
        switch(intVal) {
            case LevelSensorBase.LEVEL_LOW: return "Low" + suff;
            case LevelSensorBase.LEVEL_OK: return "OK" + suff;
            case LevelSensorBase.LEVEL_HIGH: return "High" + suff;
            case LevelSensorBase.LEVEL_CRITICAL: return "Critical";
            default: return "Error " + intVal;
        }
    }
}
