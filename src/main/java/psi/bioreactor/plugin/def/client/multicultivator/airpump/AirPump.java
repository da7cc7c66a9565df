/*
 * Client view of the air pump accessory, backed by an AirPumpBase created with the subsystem's key
 * and cyan.
 */
package psi.bioreactor.plugin.def.client.multicultivator.airpump;

import java.awt.Color;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.multicultivator.AirPumpBase;

public class AirPump extends ClientAccessoryBase<AirPumpBase, AirPumpSubSystem> {

	public AirPump(AirPumpSubSystem sys) {
		super(new AirPumpBase(sys.getKey(), Color.CYAN), sys);
	}

	@Override
	public String getValueText() {
		// Any error text takes precedence over the open or closed state.
		String err = getError();
		if (err != null) {
			return err;
		} else {
			return getBase().isOpen() ? "opened" : "closed";
		}
	}

}
