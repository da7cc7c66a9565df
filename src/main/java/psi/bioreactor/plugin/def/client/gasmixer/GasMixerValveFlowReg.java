/*
 * Wraps one gas mixer valve's flow regulator on the client: its state lives in a core base object
 * created for that valve index, and mode changes are reported to the owning subsystem.
 */
package psi.bioreactor.plugin.def.client.gasmixer;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerValveFlowRegBase;
import psi.bioreactor.plugin.def.core.gasmixer.GasType;

public class GasMixerValveFlowReg extends ClientAccessoryBase<GasMixerValveFlowRegBase, GasMixerSubSystem> {
    public GasMixerValveFlowReg(int valveIdx, GasMixerSubSystem sys) {
        super(new GasMixerValveFlowRegBase(valveIdx, GasType.GAS_X, Double.NaN, sys.getKey()), sys);
    }

    public int getValveIdx() {
        return getBase().getValveIdx();
    }

    public void setMode(int mode) {
        getBase().setMode(mode);
        // Notifies only after the base is updated, so listeners handling the "unit" change read
        // the new mode.
        getSubSystem().notifyAccessoryChanged(this, "unit");
    }

    public double getAbsMax() {
        return getBase().getAbsMax();
    }

    public GasType getGasType() {
        return getBase().getGasType();
    }
}
