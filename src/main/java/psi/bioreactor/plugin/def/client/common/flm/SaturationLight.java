/*
 * Client accessory for a saturation light bound to a measuring light's base; its value text and
 * user unit present "_dac" readings as percentages.
 */
package psi.bioreactor.plugin.def.client.common.flm;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.plugin.def.core.common.flm.MeasuringLightBase;
import psi.bioreactor.plugin.def.core.common.flm.SaturationLightBase;

public class SaturationLight extends ClientAccessoryBase<SaturationLightBase, FlmSubSystem>{
    public SaturationLight(String lightName, MeasuringLightBase ml, FlmSubSystem sys) {
        super(new SaturationLightBase(lightName, ml, sys.getKey()), sys);
    }

    public String getLightName(){
        return getBase().getLightName();
    }

    /**
     * An error text is returned in place of the value; for "_dac" the base scalar's percentage is
     * formatted without a unit, which MeasuringLight appends from getUserUnit.
     */
    @Override
    public String getValueText() {
        String err = getError();
        if (err != null)
            return err;

        if ("_dac".equals(getUnit())) {
            MyDecimalFormatter fmt = createNumFormatter();
            double saturationVal = getBase().getScalar().getValuePerc();
            return fmt.format(saturationVal);
        }
        return super.getValueText();
    }

    @Override
    public String getUserUnit() {
        if ("_dac".equals(getUnit())) {
            return "%";
        }
        return super.getUserUnit();
    }
}
