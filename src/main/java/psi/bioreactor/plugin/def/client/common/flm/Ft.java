/*
 * Client accessory wrapping an FtBase created from the light name and the subsystem's key, tied to
 * that subsystem.
 */
package psi.bioreactor.plugin.def.client.common.flm;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.plugin.def.core.common.flm.FtBase;

public class Ft extends ClientAccessoryBase<FtBase, FlmSubSystem> {

    public Ft(String lightName, FlmSubSystem sys) {
        super(new FtBase(lightName, sys.getKey()), sys);
    }
}
