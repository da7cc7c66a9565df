package psi.bioreactor.plugin.def.server.gasanalyser;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.gasanalyzer.O2AirSensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class O2AirSensor extends ServerAccessoryBase<O2AirSensorBase, GasAnalyserSubSystemCommon> {

	/**
	 * RAW and PERC are the mode argument of command 1170, chosen through isRawMeasure().
	 */
	private static final int RAW = 0;
	private static final int PERC = 1;

    public O2AirSensor(GasAnalyserSubSystemCommon sys) {
        super(new O2AirSensorBase(sys.getKey()), sys);
    }

    public Boolean doAction(int upTimeSec) {
        // The command is sent on every call whether or not anything changed, and the method
        // returns null rather than true or false.
        sendActionCommand((short) 1170, isRawMeasure() ? RAW : PERC);
        return null;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
    	// The first double parameter of any reply becomes the value, whatever command it answers.
    	setValue(answer.getDoubleParam(0));
        return true;
    }
}
