/*
 * Polls a pressure reading with command 1045; the subsystem routes answers to 1045 back to this
 * accessory, and the first double of each answer is stored. Every new value then goes through a
 * ValueExceededChecker, which is told whether the accessory was OK before the update. The repeats
 * and wait sent with the command come from accessory properties and can be changed through the
 * user config.
 */
package psi.bioreactor.plugin.def.server.gasanalyser;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.gasanalyzer.PressureSensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.accessories.ValueExceededChecker;

public class PressureSensor extends ServerAccessoryBase<PressureSensorBase, GasAnalyserSubSystemCommon> {

	private static final int REPEATS = 4;
	private static final int WAIT = 100;

    /**
     * Loaded from accessory properties with 4 and 100 as fallbacks; the user config can override
     * them later.
     */
    private int repeats = readAccessoryIntProperty("repeats", REPEATS);
    private int wait = readAccessoryIntProperty("wait", WAIT);

    /**
     * Created lazily on the first incoming value and reused for every later one.
     */
    private ValueExceededChecker exceededChecker;

	public PressureSensor(GasAnalyserSubSystemCommon sys) {
		super(new PressureSensorBase(sys.getKey()), sys);
	}

	public Boolean doAction(int upTimeSec) {
		sendActionCommand((short) 1045, repeats, wait);
		return null;
	}

	@Override
	public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
		if (exceededChecker == null) {
            exceededChecker = new ValueExceededChecker();
        }
        // Captured before setValue, so the checker gets the state from before the new value as
        // well as the value itself; reading it afterwards would lose the earlier state.
        boolean wasIn = exceededChecker.isAccessoryOk(this);
		double val = answer.getDoubleParam(0);
		setValue(val);
		exceededChecker.checkAccessory(-1, this, wasIn);
		return true;
	}

	@Override
	public AccessoryConfig buildUConfig() {
		// Sets the limits a user may choose: repeats from 1 to 50 and wait from 1 to 1000; the
		// defaults of 4 and 100 lie inside both ranges.
		return super.buildUConfig()
				.addUConfig("repeats", repeats, 1, 50)
				.addUConfig("wait", wait, 1, 1000);
	}

	@Override
	public void applyUConfig(AccessoryConfig accConfig) {
		super.applyUConfig(accConfig);
        // A missing key keeps the current setting; a non-Integer value makes the cast throw
        // ClassCastException.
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
