/*
 * Sends command 1010 on every action and stores the first double parameter of each answer as the
 * CO2 reading.
 */
package psi.bioreactor.plugin.def.server.gasanalyser;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.gasanalyzer.Co2AirSensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class Co2AirSensor extends ServerAccessoryBase<Co2AirSensorBase, GasAnalyserSubSystemCommon>
{

    public Co2AirSensor(GasAnalyserSubSystemCommon sys)
    {
        super(new Co2AirSensorBase(sys.getKey()), sys);
    }

    @Override
    public Boolean doAction(int upTimeSec)
    {
        // Requests a reading on each call and returns null, not a change flag.
        sendActionCommand((short) 1010);
        return null;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths)
    {
        setValue(answer.getDoubleParam(0));
        return true;
    }

}
