/*
 * Gas analyser subsystem that adds a critical-pressure accessory to the shared behaviour. Answers
 * with id 0x0411 or 0x0412 are both passed to that accessory. The accessory is registered after
 * the common accessories.
 */
package psi.bioreactor.plugin.def.server.gasanalysers;

import psi.bioreactor.message.command.Command;
import psi.bioreactor.plugin.def.server.gasanalyser.GasAnalyserSubSystemCommon;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class GasAnalyserSubSystem
        extends GasAnalyserSubSystemCommon
{
    /**
     * The single instance built here is used by both answer handlers and by the accessory list, so
     * all three refer to the same object.
     */
    private CritPressure critPressure
             = new CritPressure(this);

    public GasAnalyserSubSystem(Device<?, ?> device) {
        super(device);
    }

    @Override
    public void initAnswerHandlers() {
        // Calling the base first keeps the common handlers; the two ids added below are extra.
        super.initAnswerHandlers();
        
        // 0x0411 is the same id that CritPressure sends from doAction, so the reply to that
        // command comes back here.
        addAnswerHandler((short)0x0411, new DeviceSubSystem.AnswerHandler<Command>() {
                @Override
                public void handle(Command answer) {
                    critPressure.handleAccessoryResponse(answer);
                }                            
            });
        addAnswerHandler((short)0x0412, new DeviceSubSystem.AnswerHandler<Command>() {
                @Override
                public void handle(Command answer) {
                    critPressure.handleAccessoryResponse(answer);
                }                            
            });
    }
    
    @Override
    protected void registerAccessories() {
        super.registerAccessories();
        
        addAccessory(critPressure);
    }


}
