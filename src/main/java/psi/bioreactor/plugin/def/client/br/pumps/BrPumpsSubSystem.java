/*
 * Provides the pump subsystem shown as "BR-Pumps", building each requested pump as a BrPump that
 * carries the given index and this subsystem.
 */
package psi.bioreactor.plugin.def.client.br.pumps;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.plugin.def.client.common.pumps.Pump;
import psi.bioreactor.plugin.def.client.common.pumps.PumpsSubSystem;

/**
 * SubSystem of all BR pumps.
 * 
 */
public class BrPumpsSubSystem extends PumpsSubSystem {
    public BrPumpsSubSystem(Device device) {
        super(device, false);
    }

    @Override
    protected Pump createPump(int pumpIdx) {
        return new BrPump(pumpIdx, this);
    }

    @Override
    public String getName() {
        return "BR-Pumps";
    }
}
