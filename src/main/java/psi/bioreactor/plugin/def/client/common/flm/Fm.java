/*
 * Client accessory wrapping an FmBase created from the light name and the subsystem's key, tied to
 * that subsystem.
 */
package psi.bioreactor.plugin.def.client.common.flm;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.common.flm.FmBase;

public class Fm extends ClientAccessoryBase<FmBase, FlmSubSystem>{
    public Fm(String lightName, FlmSubSystem sys) {
        super(new FmBase(lightName, sys.getKey()), sys);
    }

}
