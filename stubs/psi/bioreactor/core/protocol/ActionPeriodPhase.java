// Stand-in for the host's psi.bioreactor.core.protocol.ActionPeriodPhase: a measurement taken every
// period (value: the period in seconds, kept within its bounds).
package psi.bioreactor.core.protocol;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

public class ActionPeriodPhase extends BasicPhase<Integer> {

    private int periodSec;
    private final int minPeriodSec, maxPeriodSec;

    public ActionPeriodPhase(int periodSec) {
        this(periodSec, 1, Integer.MAX_VALUE);
    }

    public ActionPeriodPhase(int periodSec, int minPeriodSec, int maxPeriodSec) {
        super("action-period", "Period", null);
        this.minPeriodSec = minPeriodSec;
        this.maxPeriodSec = maxPeriodSec;
        this.periodSec = Math.max(minPeriodSec, Math.min(maxPeriodSec, periodSec));
    }

    @Override public Integer getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration) { return periodSec; }

    @Override public boolean isConfig() { return true; }

    @Override protected void serializeInt(ParMap.Builder bld) {
        super.serializeInt(bld);
        bld.put("period", periodSec);
    }

    @Override public void deserialize(ParBase o) {
        super.deserialize(o);
        periodSec = Math.max(minPeriodSec, Math.min(maxPeriodSec, o.get("period").getInt()));
    }
}
