/*
 * Combined actinic light accessory named "all" and labelled "Actinic light ALL". It implements
 * Light by passing channel, light name and maximum straight through to its ActinicLightBase, and
 * its value text falls back to "N/A".
 */
package psi.bioreactor.plugin.def.client.multicultivator.lights;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.core.accessories.Light;
import psi.bioreactor.plugin.def.client.common.lights.ActinicLightsSubSystemCommon;
import psi.bioreactor.plugin.def.core.common.lights.ActinicLightBase;

public class ActinicMultiLight extends ClientAccessoryBase<ActinicLightBase, ActinicLightsSubSystemCommon> implements Light
{
	public ActinicMultiLight(ActinicLightsSubSystemCommon sys) {
		super(new ActinicLightBase("all", sys.getKey(), "Actinic light ALL", -1, 1023), sys);
	}

	@Override
	public int getChannel() {
		return getBase().getChannel();
	}

	@Override
	public String getLightName() {
		return getBase().getLightName();
	}

	@Override
	public void setMax(double max) {
		getBase().setMax(max);
	}

	@Override
	public String getValueText() {
		return getValueText("N/A");
	}

	@Override
	public int getGraphStyle() {
		return 65536;
	}

}
