/*
 * Accessory for the critical pressure. doAction asks the device for it by sending command 0x0411,
 * and handleValueChanged stores the first parameter of the answer unscaled.
 */
package psi.bioreactor.plugin.def.server.gasanalysers;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.gasanalyzer.CritPressureBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

/** Pressure considered to be critical
 */
public class CritPressure
        extends ServerAccessoryBase<CritPressureBase, GasAnalyserSubSystem>
{
    public CritPressure(GasAnalyserSubSystem sys) {
        super(new CritPressureBase(sys.getKey()), sys);
    }
    
    @Override
    public Boolean doAction(int upTimeSec) {
        // The command carries no parameters, and returning null gives the action no result.
        sendActionCommand((short)0x0411, new Object[0]);
        return null;
    }
    
     @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        setValue(answer.getDoubleParam(0));
        return true;
    }
    
    
}
