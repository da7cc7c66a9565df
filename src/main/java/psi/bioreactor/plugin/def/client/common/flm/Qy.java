/*
 * Client accessory wrapping a QyBase built from the light name, the subsystem's minimum measuring
 * period in seconds and its key; getMinPeriodSec reads that period back from the base.
 */
package psi.bioreactor.plugin.def.client.common.flm;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.common.flm.QyBase;

public class Qy extends ClientAccessoryBase<QyBase, FlmSubSystem>{

    public Qy(String lightName, FlmSubSystem sys) {
        super(new QyBase(lightName, sys.getMinQyMeasuringPeriodSec(), sys.getKey()), sys);
    }

    public int getMinPeriodSec(){
        return getBase().getMinPeriodSec();
    }
}
