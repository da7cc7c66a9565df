/*
 * Adapts the shared fluorescence subsystem to these devices by giving it a fixed table of command
 * ids and permissive measuring rules. It never refuses a measurement, keeps no channel
 * reservations, and reports saturation light in percent.
 */
package psi.bioreactor.plugin.def.server.fluorpen;

import psi.bioreactor.plugin.def.server.common.flm.FlmCmdIds;
import psi.bioreactor.plugin.def.server.common.flm.FlmSubSystemCommon;
import psi.bioreactor.server.live.Device;

public class FlmSubSystem extends FlmSubSystemCommon
{

    /**
     * This value is the one returned by getMinQyMeasuringPeriodSec.
     */
    static private final int MIN_QY_MEASURE_PERIOD_SEC = 10;

    public FlmSubSystem(Device<?, ?> device)
    {
        super(device, createIds());
    }

    @Override
    public void releaseReservedChannel(int channel)
    {
    }

    @Override
    protected boolean computeCanMeasure(boolean now, int upTimeSec, int channel)
    {
        // Always allows a measurement, whatever the uptime, the channel or the "now" flag.
        return true;
    }

    @Override
    protected int getMinQyMeasuringPeriodSec()
    {
        return MIN_QY_MEASURE_PERIOD_SEC;
    }

    @Override
    protected String getSaturationLightUnit()
    {
        return "%";
    }

    /**
     * Getter and setter ids are paired (1000/1001 for saturation, 1010/1011 for measuring). The
     * change notification ids are set to negative values -1 and -2.
     */
    static private FlmCmdIds createIds()
    {
        FlmCmdIds ids = new FlmCmdIds();

        ids.GET_FLM_MEASURING = 1010;
        ids.SET_FLM_MEASURING = 1011;

        ids.GET_FLM_SATURATION = 1000;
        ids.SET_FLM_SATURATION = 1001;

        ids.MEASURE_FT = 1020;
        ids.MEASURE_QY = 1030;

        ids.FLM_MEASURING_CHANGE = -1;
        ids.FLM_SATURATION_CHANGE = -2;

        ids.USE_FT_REPEATS = true;

        return ids;
    }

}
