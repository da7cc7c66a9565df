/*
 * Device subsystem under key "lightpen" that owns one LightSensor and registers it as its
 * accessory. It wires two message paths: answers with code 1080 go to the sensor, and a master
 * "get-settings" request is answered with a "settings" map holding each accessory's serialized
 * state. The sensor is created with this subsystem as its owner during construction.
 */
package psi.bioreactor.plugin.def.server.lightpen;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

/**
 * Light sensor subsystem
 */
public class LightSubSystem extends DeviceSubSystem {

    public static final String KEY = "lightpen";

    /**
     * This field initializer runs after super(KEY, device) and before the constructor body.
     */
    private LightSensor light = new LightSensor(this);

    public LightSubSystem(Device<?, ?> device) {
        super(KEY, device);

        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
                // Any op other than "get-settings" is ignored, and isError is never consulted.
                switch (op) {
                    case "get-settings": {
                        ParMap.Builder bld = new ParMap.Builder();
                        for (IServerAccessory acc : accessories()) {
                            ServerAccessoryBase srvAcc = (ServerAccessoryBase) acc;
                            bld.put(srvAcc.getKey(), srvAcc.serialize());
                        }

                        // The reply goes to the requesting connection, with one entry per
                        // accessory key; with no accessories the map is empty.
                        sendPacket(connId, "settings", bld.getMap());
                    }
                    break;
                }
            }
        };
        setMasterHandler(handler);
    }

    @Override
    public void startup() {
        init.reset(1);
        init.addInit();
    }

    @Override
    public void initAnswerHandlers() {
        addAnswerHandler((short) 1070, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
            }
        });

        addAnswerHandler((short) 1071, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
            }
        });

        addAnswerHandler((short) 1080, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                // This is the answer to the request LightSensor.doAction sends with the same code.
                light.handleAccessoryResponse(answer);
            }
        });
    }

    @Override
    protected void registerAccessories() {
        // Registering here is what makes the sensor appear in accessories() for the settings
        // reply.
        addAccessory(light);
    }

}
