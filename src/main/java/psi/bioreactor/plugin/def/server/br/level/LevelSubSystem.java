/*
 * Tracks liquid level for a device through three sensor slots and a level regulator. At startup it
 * queries each slot with command 1211, and each answer lazily creates the matching LevelSensor.
 * Status masks arriving as command 11004 raise "low-water" and "level-sensor-error" alerts to all
 * clients and to the watchdog. The accessories it registers are the sensors created so far plus
 * the regulator. A client's "get-settings" request is answered with an empty settings map.
 */
package psi.bioreactor.plugin.def.server.br.level;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class LevelSubSystem extends DeviceSubSystem {

    private static final String KEY = "levels";

    private static final int ERROR_LOW_WATER = 1 << 1; // bit# 1: low water
    private static final int ERROR_LEVEL_SENSOR = 1 << 2; // bit# 2: level sensor problem
    private static final int MASK_ERROR = 128;

    /**
     * Indexed by sensor type 0 to 2. A slot stays null until an answer for that type arrives.
     */
    private LevelSensor[] sensors = new LevelSensor[3];

    private LevelReg reg;

    public LevelSubSystem(Device<?, ?> device) {
        super(KEY, device);

        reg = new LevelReg(this);

        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {

            @Override
            public void handlePacket(Object connId, String opCode, ParBase par, boolean isError) {
                switch(opCode) {
                    case "get-settings":
                        ParMap.Builder bld = new ParMap.Builder();
                        LevelSubSystem.this.sendPacket(connId, "settings", bld.getMap());

                        break;
                }
            }
        };
        setMasterHandler(handler);
    }

    @Override
    public void startup() throws ModuleException {
        super.startup();

        // The three slot queries are sent between the init reset and addInit, one per index 0, 1
        // and 2.
        init.reset(1);
        for (int type = 0; type < sensors.length; type++)
            sendInitCommand((short) 1211, type);
        init.addInit();
    }

    public void initAnswerHandlers() {
        addAnswerHandler((short) 1211, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                Command cmd = answer.getPeer();
                int type = cmd.getIntParam(0);
                // A type of 3 or more is ignored, so the answer creates nothing.
                if (type < sensors.length) {
                    // The sensor is created on the first answer even before init is ready, so
                    // registerAccessories can find it. The answer is only forwarded once
                    // init.isReady() holds.
                    if (sensors[type] == null) {
                        sensors[type] = new LevelSensor(type, LevelSubSystem.this);
                    }
                    if (init.isReady())
                        sensors[type].handleAccessoryResponse(answer);
                }
            }
        });

        addAnswerHandler((short) 11004, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                // Error answers raise no alerts.
                if (!answer.isError()) {
                    int mask = answer.getIntParam(0);
                    // Each bit is checked on its own. A mask of 6 (bits 1 and 2) raises both
                    // alerts, while a mask of 1 raises none because bit 0 is not tested.
                    if ((mask & ERROR_LOW_WATER) != 0) {
                        LevelSubSystem.this.sendPacketToAll("low-water", new Object[0]);
                        String message = getDevice().createEmailString() + "Water level low";
                        Server.getWatchDog().notifyUser("device", WatchDogEventType.WARNING, message);
                    }
                    if ((mask & ERROR_LEVEL_SENSOR) != 0) {
                        LevelSubSystem.this.sendPacketToAll("level-sensor-error", new Object[0]);
                        String message = getDevice().createEmailString() + "Level sensor error";
                        Server.getWatchDog().notifyUser("device", WatchDogEventType.WARNING, message);
                    }
                }
            }
        });
    }

    protected void registerAccessories() {
        for(int type = 0; type < sensors.length; type++) {
            // Slots that never got an answer are skipped. The regulator is always added last.
            if (sensors[type] != null)
                addAccessory(sensors[type]);
        }
        addAccessory(reg);
    }

    /**
     * Returns null if slot 0 has not been answered yet, and getBarrelSensor likewise for slot 1.
     */
    LevelSensor getVesselSensor() { return sensors[0]; }
    LevelSensor getBarrelSensor() { return sensors[1]; }
}
