/*
 * Sends command 1020 on every action to read dissolved CO2 in µmol/l, averaged over a configurable
 * repeat count. It stores the first double of each answer as the value. The repeat count is loaded
 * from an accessory property and can be edited through the user config.
 */
package psi.bioreactor.plugin.def.server.gasanalyser;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.gasanalyzer.Co2MediumSensorBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

@Deprecated
public class Co2MediumSensor extends ServerAccessoryBase<Co2MediumSensorBase, GasAnalyserSubSystemCommon>
{

    static private final int REPEATS = 8;

    /**
     * Runs after the superclass constructor and defaults to 8 when the property is not set.
     */
    private int repeats = readAccessoryIntProperty("repeats", REPEATS);

    public Co2MediumSensor(GasAnalyserSubSystemCommon sys)
    {
        super(new Co2MediumSensorBase(sys.getKey(), "µmol/l"), sys);
    }

    @Override
    public Boolean doAction(int upTimeSec)
    {
        sendActionCommand((short) 1020, repeats, false);
        return null;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths)
    {
        setValue(answer.getDoubleParam(0));
        return true;
    }

    @Override
    public AccessoryConfig buildUConfig()
    {
        // Offers repeats to the user config with bounds 1 to 50.
        return super.buildUConfig()
                .addUConfig("repeats", repeats, 1, 50);

    }

    @Override
    public void applyUConfig(AccessoryConfig accConfig)
    {
        super.applyUConfig(accConfig);
        Integer ivalue = (Integer) accConfig.getValue("repeats");
        // A missing "repeats" entry leaves the current count unchanged.
        if (ivalue != null) repeats = ivalue;
    }

}
