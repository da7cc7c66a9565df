/*
 * Actinic lights subsystem that adds a combined "all" light beside the per-vessel lights built by
 * the common base class. Once settings arrive, the combined light is capped at the lowest maximum
 * among the individual lights, so it exceeds no single light's maximum.
 */
package psi.bioreactor.plugin.def.client.multicultivator.lights;

import java.io.IOException;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.plugin.def.client.common.lights.ActinicLightCommon;
import psi.bioreactor.plugin.def.client.common.lights.ActinicLightsSubSystemCommon;
import psi.bioreactor.plugin.def.core.common.lights.ActinicLightBase;

public class ActinicLightsSubSystem extends ActinicLightsSubSystemCommon
{
	public static final String KEY = "actinic-lights";

	public ActinicLightsSubSystem(Device device) {
		super(KEY, device);
	}

	@Override
	public String getName() {
		return "Actinic lights";
	}


	@Override
	protected ActinicLightCommon createLight(int vesselId, String lightName) {
		// Labels each light from its name prefixed with "#", and vesselId is not used.
		String label = ActinicLightCommon.buildName("#"+lightName, this);
		ActinicLightBase base = new ActinicLightBase(lightName, getKey(), label, -1, 1023);
		return new ActinicLightCommon(base, this);
	}

	@Override
	protected void handleSettings(ParBase o) throws IOException {
		super.handleSettings(o);
		// Starts at Double.MAX_VALUE and keeps the smallest non-NaN maximum. Maxima 1023, 800 and
		// NaN give 800, and with no lights or only NaN maxima, MAX_VALUE is passed on.
		double max = Double.MAX_VALUE;
		for (ActinicLightCommon al : lights()) {
			if (! Double.isNaN(al.getMax())) {
				double alMax = al.getMax();
				if (alMax < max) {
					max = alMax;
				}
			}
		}
		ml.setMax(max);
	}

	private ActinicMultiLight ml = new ActinicMultiLight(this);

	@Override
	public void registerAccessories() {
		super.registerAccessories();
		addAccessory(ml);
	}
	
}
