/*
 * Device subsystem under the key "mc-airpump" that owns one AirPump. startup queues init command
 * 1120, and answers to both 1120 and 1121 are routed to the pump's handleAccessoryResponse. A
 * master "get-settings" request is answered with a "settings" packet that carries no parameters.
 */
package psi.bioreactor.plugin.def.server.multicultivator.airpump;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class AirPumpSubSystem extends DeviceSubSystem {
    private static final Logger logger = Logger.getLogger(AirPumpSubSystem.class.getName());

    public static final String KEY = "mc-airpump";

    /**
     * Built by the field initializer, which runs after super(KEY, device), so the pump's
     * constructor already sees this subsystem's key.
     */
    public AirPump airPump = new AirPump(this);

    public AirPumpSubSystem(Device<?, ?> device) {
        super(KEY, device);
        final MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
                if ("get-settings".equals(op)) {
                    sendPacket(connId, "settings", (Object[]) null);
                }
            }
        };
        setMasterHandler(handler);
    }

    @Override
    public void startup() throws ModuleException {
        super.startup();

        // One init step is expected: reset(1) comes before 1120 is sent and addInit() after it.
        init.reset(1);

        sendInitCommand((short) 1120);

        init.addInit();
    }

    public void setProtoOverride(boolean protoOverride) {
        // Only false has an effect, handing the pump back through userProtoOverride; true does
        // nothing here.
        if (!protoOverride)
            userProtoOverride(airPump);
    }

    public void initAnswerHandlers() {
        addAnswerHandler((short) 1121, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                airPump.handleAccessoryResponse(answer);
            }
        });

        addAnswerHandler((short) 1120, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                airPump.handleAccessoryResponse(answer);
            }
        });
    }

    protected void registerAccessories() {
        addAccessory(airPump);
    }
}
