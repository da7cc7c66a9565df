/*
 * Polls a gas analyser flow reading on the server side. Each action sends command 1000 with a
 * repeat count, and an answer to command 1000 becomes the accessory value. The repeat count starts
 * from the "repeats" accessory property (default 3) and can be changed through the user config.
 */
package psi.bioreactor.plugin.def.server.gasanalyser;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.plugin.def.core.gasanalyzer.GasAnalyserFlowSensBase;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

public class GasAnalyserFlowSens extends ServerAccessoryBase<GasAnalyserFlowSensBase, GasAnalyserSubSystemCommon>
{

    static private final int REPEATS = 3;

    private int repeats = readAccessoryIntProperty("repeats", REPEATS);

    protected GasAnalyserFlowSens(GasAnalyserSubSystemCommon sys)
    {
        super(new GasAnalyserFlowSensBase(sys.getKey()), sys);
    }

    @Override
    public Boolean doAction(int upTimeSec)
    {
        sendActionCommand((short) 1000, repeats);
        return null;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths)
    {
        short cmdId = ((Number) answer.getPeer().getId()).shortValue();
        // Answers with any other id leave the value unchanged, but still return true.
        switch (cmdId)
        {
            case 1000:
                // Scales the first parameter by 1000, so 0.25 is stored as 250.
                setValue(answer.getDoubleParam(0) * 1000.0);
                break;
        }

        return true;
    }

    @Override
    public AccessoryConfig buildUConfig()
    {
        // Offers repeats for editing, limited to the range 1 to 50.
        return super.buildUConfig()
                .addUConfig("repeats", repeats, 1, 50);
    }

    @Override
    public void applyUConfig(AccessoryConfig accConfig)
    {
        super.applyUConfig(accConfig);
        Integer ivalue = (Integer) accConfig.getValue("repeats");
        // A config without "repeats" keeps the current count.
        if (ivalue != null)
        {
            repeats = ivalue;
        }
    }

}
