/*
 * Reads a single value in mBar by sending command 1030 with a repeat count and a wait, then stores
 * the first double parameter of each answer as the value. The repeats and wait start from
 * accessory properties and can be replaced through the user config.
 */
package psi.bioreactor.plugin.def.server.gasanalyser;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.gasanalyzer.O2MediumSensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

@Deprecated
public class O2MediumSensor extends ServerAccessoryBase<O2MediumSensorBase, GasAnalyserSubSystemCommon> {

	private static final int REPEATS = 4;
	private static final int WAIT = 100;

    /**
     * Read once per instance from accessory properties, with 4 and 100 as fallbacks; applyUConfig
     * may replace them later.
     */
    private int repeats =  readAccessoryIntProperty("repeats", REPEATS);
    private int wait = readAccessoryIntProperty("wait", WAIT);

	public O2MediumSensor(GasAnalyserSubSystemCommon sys) {
		super(new O2MediumSensorBase(sys.getKey(), "mBar"), sys);
	}

	public Boolean doAction(int upTimeSec) {
		sendActionCommand((short) 1030, repeats, wait);
		return null;
	}

	@Override
	public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
		// Always reports a change by returning true, even when the new value equals the old one.
		setValue(answer.getDoubleParam(0));
		return true;
	}

	@Override
	public AccessoryConfig buildUConfig() {
		return super.buildUConfig()
				.addUConfig("repeats", repeats, 1, 50)
				.addUConfig("wait", wait, 1, 1000);
	}

	@Override
	public void applyUConfig(AccessoryConfig accConfig) {
		super.applyUConfig(accConfig);
        // A missing key leaves the current value as it is; a value that is not an Integer fails
        // the cast with ClassCastException.
        Integer ivalue = (Integer) accConfig.getValue("repeats");
        if (ivalue != null) {
            repeats = ivalue;
        }
        ivalue = (Integer) accConfig.getValue("wait");
        if (ivalue != null) {
            wait = ivalue;
        }
	}

}
