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
        double val = getValue();
        if (Double.isNaN(val)) {
            return "N/A";
        }
        String suff = "";
        int intVal = (int) val;
        if (intVal >= 1000) {
            suff = "*";
            intVal -= 1000;
        }
        switch(intVal) {
            case 0: return "Low" + suff;
            case 1: return "OK" + suff;
            case 2: return "High" + suff;
            case 3: return "Critical";
            default: return "Error " + intVal;
        }
    }
}
