/*
 * Presents the medium used by one pump as its own accessory, in millilitres, keyed by the pump's
 * key plus "-consumption" and named after the pump. Its graph colour is derived from the pump's
 * colour, and it offers no protocol phases.
 */
package psi.bioreactor.plugin.def.core.common.pumps;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.gui.GUI;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class PumpMediumUsageBase extends AccessoryBase {

	public static final String KEY_SUFFIX = "-consumption";
	
	private static String buildName(PumpBase pump) {
		return pump.getName() + " usage";
	}

	private PumpBase pump;
	
	public PumpMediumUsageBase(PumpBase pump) {
		super(pump.getKey() + KEY_SUFFIX, null, buildName(pump), "ml", "0.#", 0d, Double.NaN);
		this.pump = pump;
	}

	@Override
	public EAccessoryType getType() {
		return EAccessoryType.OTHER;
	}
	
	@Override
	public String getFmtString() {
		// Chooses fewer decimals as the total grows, and stores that choice before the inherited
		// getter reads it. For example, 42.5 gives "0.##", 250 gives "0.#" and 1500 gives "0". A
		// NaN value keeps whatever format was set last.
		double val = getValue();
		if(!Double.isNaN(val)) {
			if(val < 100d) {
				setFmtString("0.##");
			} else if(val < 1000d) {
				setFmtString("0.#");
			} else {
				setFmtString("0");
			}
		} 
		return super.getFmtString();
	}

	@Override
	public Color getGraphColor() {
		return GUI.createDiffColor(pump.getGraphColor(), -20);
	}
	
	@Override
	public AbstractPhase<?>[] supportedPhaseTypes() {
		return null;
	}
}
