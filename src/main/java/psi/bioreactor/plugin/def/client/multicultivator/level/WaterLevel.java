/*
 * Client-side water level accessory that reports a status instead of a number. An error message
 * takes priority, then "N/A" when the value is NaN, and otherwise "OK".
 */
package psi.bioreactor.plugin.def.client.multicultivator.level;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.multicultivator.WaterLevelBase;

public class WaterLevel extends ClientAccessoryBase<WaterLevelBase, WaterSubSystem>
{

	public WaterLevel(WaterSubSystem sys) {
		super(new WaterLevelBase(sys.getKey()), sys);
	}

	@Override
	public String getValueText() {
		String err = getError();
		if (err != null) return err;
		double val = getValue();
		if (Double.isNaN(val)) return "N/A";
		return "OK";
	}
}
