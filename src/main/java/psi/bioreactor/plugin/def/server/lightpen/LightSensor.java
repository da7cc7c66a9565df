/*
 * Server-side light sensor accessory of LightSubSystem. On each action it asks the device for a
 * reading with code 1080, passing the averaging count. The subsystem routes the answer back, and
 * handleValueChanged stores the value and checks it against limits. The averaging count comes from
 * an accessory property, defaults to 10, and can be changed through user configuration within 1 to
 * 50.
 */
package psi.bioreactor.plugin.def.server.lightpen;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.lightpen.LightSensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.accessories.ValueExceededChecker;

/**
 * Implementation of Light sensor accessory for LightPen
 */
public class LightSensor extends ServerAccessoryBase<LightSensorBase, LightSubSystem> {
    private static final int AVERAGE = 10;

    private ValueExceededChecker exceededChecker;
    /**
     * Read once when the instance is built, with 10 used when the property is absent; later
     * changes come only through applyUConfig.
     */
    private int average = readAccessoryIntProperty("average", AVERAGE);

    public LightSensor(LightSubSystem sys) {
        super(new LightSensorBase(sys.getKey()), sys);
    }

    @Override
    public Boolean doAction(int upTimeSec) {
        sendActionCommand((short) 1080, average);
        // No result is reported here; the reading arrives later as an answer message.
        return null;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        // The checker is created on the first reading and then reused for every later one.
        if (exceededChecker == null) exceededChecker = new ValueExceededChecker();

        // Captures the status before the new value is stored, so checkAccessory can compare the
        // old and new state.
        boolean wasIn = exceededChecker.isAccessoryOk(this);

        double val = answer.getDoubleParam(0);
        setValue(val);
        exceededChecker.checkAccessory(-1, this, wasIn);
        return true;
    }

    @Override
    public AccessoryConfig buildUConfig() {
        return super.buildUConfig().addUConfig("fwAverage", average, 1, 50, null,
            "FW computes intensity as average from last N values");
    }

    @Override
    public void applyUConfig(AccessoryConfig accConfig) {
        super.applyUConfig(accConfig);
        Integer ivalue = (Integer) accConfig.getValue("fwAverage");
        // A missing fwAverage entry leaves the current count unchanged.
        if (ivalue != null) average = ivalue;
    }

}
