/*
 * Reads the actual flow of one gas mixer valve. Each doAction sends command 0x03f2 for the valve
 * index. The answer's first parameter, converted from litres to millilitres, is kept and shown
 * either directly in absolute mode or as a relative amount of the gas. The relative conversion
 * divides by the subsystem's current or target flow and corrects the result for the subsystem's
 * CO2-in-air fraction.
 */
package psi.bioreactor.plugin.def.server.gasmixer;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerConstants;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerValveFlowSensBase;
import psi.bioreactor.plugin.def.core.gasmixer.GasType;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;

public class GasMixerValveFlowSens
        extends ServerAccessoryBase<GasMixerValveFlowSensBase, GasMixerSubSystem>
{
    /**
     * Last measured flow in millilitres; it is reset to 0 when the experiment state is
     * initialised.
     */
    double lastAbsFlowMl;

    protected GasMixerValveFlowSens(int valveIdx, GasType gasType, GasMixerSubSystem sys)
    {
        super( new GasMixerValveFlowSensBase(valveIdx, gasType, sys.getKey()), sys);
    }

    @Override
    public Boolean doAction(int upTimeSec)
    {
        sendActionCommand((short) 0x03f2, getBase().getValveIdx());
        // Returning null reports no change here; the value arrives later through
        // handleValueChanged.
        return null;
    }

    @Override
    public void initializeState(LiveExperimentSubSystem expSys)
    {
        lastAbsFlowMl = 0;
        super.initializeState(expSys);
    }

    /** Converts an absolute flow in ml to relative units of the gas */
    private double absToRel(double absMl)
    {
        double absTotalMl;
        // The current flow is the denominator when the reading is below it, and the target flow
        // otherwise.
        if(absMl < getSubSystem().getFlow())
            absTotalMl = getSubSystem().getFlow();
        else
            absTotalMl = getSubSystem().getTargetFlow();
        if(absTotalMl <= 10)
            throw new IllegalStateException("No tgt flow");
        GasType gas = getGasType();
        double newVal01 = absMl / absTotalMl;
        final double co2InAir01 = getSubSystem().co2InAir01;
        
        if(co2InAir01 > 0)
        {
            switch(gas)
            {
                case GAS_CO2:
                    double z01 = 0;
                    // With z01 at 0, CO2 becomes share×(1−c)+c; with share 0.25 and c 0.01 this
                    // gives 0.2575. N2 and air give 0.25×0.99 = 0.2475, and other gases are left
                    // as they are.
                    newVal01 = newVal01*(1-co2InAir01) + co2InAir01*(1-z01);
                    break;

                case GAS_N2:
                case GAS_AIR:
                    newVal01 *= (1 - co2InAir01);
                    break;

                default:
                    break;
            }
        }
        int relUnitParts = gas.getRelUnitParts();
        double ret = newVal01 * relUnitParts;
        if(relUnitParts >= GasMixerConstants.PPM_PARTS)
            ret = (int) ret;
        return ret;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) 
    {
        short cmdId = ((Number) answer.getPeer().getId()).shortValue();

        switch (cmdId) {
            case (short) 0x03f2:
                lastAbsFlowMl = answer.getDoubleParam(0) * 1000;
                if (getBase().getMode() == GasMixerConstants.MODE_ABS) //abs
                    setValue(lastAbsFlowMl);
                else
                {
                    try
                    {
                        setValue(absToRel(lastAbsFlowMl));
                    }
                    catch (IllegalStateException e)
                    {
                        // -1.0 marks a reading that could not be converted because there was no
                        // usable total flow.
                        setValue(-1.0);
                    }
                }
                break;

            default:
                break;
        }

        return true;
    }

    public GasType getGasType()
    {
        return getBase().getGasType();
    }
    public void setGasType(GasType gas)
    {
        getBase().setGasType(gas);
    }

    public void setMode(int mode)
    {
        getBase().setMode(mode);
    }

    public int getValveIdx() {
        return getBase().getValveIdx();
    }

}
