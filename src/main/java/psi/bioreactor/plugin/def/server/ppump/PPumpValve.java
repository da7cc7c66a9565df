/*
 * Valve of the peristaltic pump subsystem whose hardware send step does nothing, so switching it
 * sends no device command.
 */
package psi.bioreactor.plugin.def.server.ppump;

import psi.bioreactor.plugin.def.core.common.pumps.PumpValveBase;
import psi.bioreactor.plugin.def.server.common.pumps.PumpValve;

@SuppressWarnings("PublicField")
public class PPumpValve extends PumpValve {

    public PPumpValve(PumpValveBase valve, PPumpsSubSystem sys) {
        super(valve, sys);
    }

    @Override
    protected void sendSetValve(boolean newIsOn) {
		//do nothing
    }
}
