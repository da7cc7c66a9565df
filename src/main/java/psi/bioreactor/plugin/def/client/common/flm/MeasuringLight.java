/*
 * Client accessory for one measuring light that also creates its Ft, Fm and Qy companions for the
 * same light name and subsystem. Its text methods present "_dac" values as percentages, and its
 * value text appends the reading of every saturation light the subsystem links to this light's
 * name.
 */
package psi.bioreactor.plugin.def.client.common.flm;

import java.util.Collection;

import lombok.Getter;
import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.plugin.def.core.common.flm.MeasuringLightBase;

public class MeasuringLight extends ClientAccessoryBase<MeasuringLightBase, FlmSubSystem>{

    private @Getter Ft ft;
    private @Getter Fm fm;
    private @Getter Qy qy;

    public MeasuringLight(String lightName, FlmSubSystem sys) {
        super(new MeasuringLightBase(lightName, sys.getKey()), sys);
        ft = new Ft(lightName, sys);
        fm = new Fm(lightName, sys);
        qy = new Qy(lightName, sys);
    }

    public String getLightName(){
        return getBase().getLightName();
    }

    @Override
    public String getValueText() {
        // An error text replaces the whole reading, saturation parts included.
        String err = getError();
        if (err != null)
            return err;

        StringBuilder bld = new StringBuilder();

        if ("_dac".equals(getUnit())) {
            MyDecimalFormatter fmt = createNumFormatter();
            double measuringVal = getBase().getScalar().getValuePerc();
            bld.append(fmt.format(measuringVal));
        } else {
            bld.append(super.getValueText());
        }
        
        // Add saturation values
        Collection<SaturationLight> satLights = getSubSystem().getSatLights(this.getLightName()).values();
        // Each saturation adds " / name=value" plus its user unit, while the measuring part
        // carries no unit; for example a "_dac" measuring value at 25 percent and one saturation S
        // at 80 percent give "25 / S=80%".
        for (SaturationLight sl : satLights){
            bld.append(" / ").append(sl.getLightName()).append("=").append(sl.getValueText()).append(sl.getUserUnit());
        }

        return bld.toString();
    }

    @Override
    public String getMinText() {
        MyDecimalFormatter fmt = createNumFormatter();
        double measuringVal;
        // Every unit other than "%", "_dac" included, has its minimum converted with
        // convertIntensity against the max, and "%" is always appended.
        if ("%".equals(getUnit())) { 
            measuringVal = getMin();
        } else {
           measuringVal = Value.convertIntensity(getMin(), getMax());
        }
        return fmt.format(measuringVal)+"%";
    }

    @Override
    public String getMaxText() {
        MyDecimalFormatter fmt = createNumFormatter();
        double measuringVal;
        // For units other than "%" the shown maximum is fixed at 100.
        if ("%".equals(getUnit())) {
           measuringVal = getMax();
        } else {
          measuringVal = 100d;
        }
        return fmt.format(measuringVal)+"%";
    }

    @Override
    public String getUserUnit() {
        if ("_dac".equals(getUnit())) {
            return "%";
        }
        return super.getUserUnit();
    }
}
