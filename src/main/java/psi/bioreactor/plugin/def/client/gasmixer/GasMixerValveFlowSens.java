/*
 * Client wrapper for one gas mixer valve's flow sensor: its state sits in a core base object for
 * that valve index, mode changes notify the subsystem, and value text is filtered before display.
 */
package psi.bioreactor.plugin.def.client.gasmixer;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerValveFlowSensBase;
import psi.bioreactor.plugin.def.core.gasmixer.GasType;

public class GasMixerValveFlowSens extends ClientAccessoryBase<GasMixerValveFlowSensBase, GasMixerSubSystem> {
    public GasMixerValveFlowSens(int valveIdx, GasMixerSubSystem sys) {
        super(new GasMixerValveFlowSensBase(valveIdx, GasType.GAS_X, sys.getKey()), sys);
    }

    public int getValveIdx() {
        return getBase().getValveIdx();
    }

    public void setMode(int mode) {
        getBase().setMode(mode);
        getSubSystem().notifyAccessoryChanged(this, "unit");
    }

    public GasType getGasType() {
        return getBase().getGasType();
    }

    @Override
    public String getValueText(String nullText) {
        // An error text takes precedence over any value.
        String err = getError();
        if (err != null)
            return err;
        double val = getValue();
        // A negative reading such as -0.5 shows as N/A, while NaN skips this check and reaches the
        // inherited formatting with nullText.
        if (!Double.isNaN(val) && val < 0)
            return "N/A";
        return super.getValueText(nullText);
    }
}
