/*
 * Shows a level regulator's state as text in the client, wrapping a LevelRegBase built from the
 * subsystem's key.
 */
package psi.bioreactor.plugin.def.client.br.level;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.br.level.LevelRegBase;

public class LevelReg extends ClientAccessoryBase<LevelRegBase, LevelSubSystem> {
    
    public LevelReg(LevelSubSystem sys) {
        super(new LevelRegBase(sys.getKey()), sys);
    }

    @Override
    public String getValueText() {
        // An error message takes precedence over any value, and a NaN value falls back to the base
        // class text.
        String err = getError();
        if (err != null) {
            return err;
        }
        double value = getValue();
        if (Double.isNaN(value)) {
            return super.getValueText();
        }
        // The cast truncates toward zero, so a value such as 1.9 is matched as 1; any code other
        // than the three states reads "error".
        int intVal = (int) value;
        switch(intVal) {
            case LevelRegBase.STATE_IDLE: return "idle";
            case LevelRegBase.STATE_PUMP_IN: return "flow in";
            case LevelRegBase.STATE_PUMP_OUT: return "flow out";
            default: return "error";
        }
    }
}
