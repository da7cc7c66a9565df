/*
 * Device subsystem under the key "water" that owns one WaterLevel. Answers to command 1110 are
 * dropped until init is ready, and after that they are forwarded to the accessory only when the
 * level differs from the last one it recorded. A master "get-settings" request is answered with a
 * "settings" packet holding a map from a builder with no entries added.
 */
package psi.bioreactor.plugin.def.server.multicultivator.level;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class WaterSubSystem extends DeviceSubSystem {
    private static final String KEY = "water";

    private WaterLevel water = new WaterLevel(this);

    public WaterSubSystem(Device<?, ?> device) {
        super(KEY, device);
        final MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
                switch (op) {
                    case "get-settings":
                        final ParMap.Builder bld = new ParMap.Builder();
                        sendPacket(connId, "settings", new Object[]{bld.getMap()});
                        break;
                }
            }
        };
        setMasterHandler(handler);
    }

    @Override
    public void startup() throws ModuleException {
        super.startup();

        // Unlike the air pump subsystem, no init command is sent, so addInit() follows reset(1)
        // directly.
        init.reset(1);

        init.addInit();
    }

    public void initAnswerHandlers() {
        addAnswerHandler((short) 1110, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                if (!init.isReady()) return;

                int level = answer.getIntParam(0);
                // Repeated equal levels are filtered here, so a reading of 3 followed by another 3
                // forwards only the first.
                if (water.levelChanged(level))
                    water.handleAccessoryResponse(answer);
            }
        });
    }

    protected void registerAccessories() {
        addAccessory(water);
    }
}
