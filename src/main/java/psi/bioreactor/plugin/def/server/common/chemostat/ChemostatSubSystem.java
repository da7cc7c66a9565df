/*
 * Provides a chemostat subsystem with two pH regulators, one on the acid side and one on the base
 * side, plus a sensor-averaging setting kept in the config session. The acid regulator defaults to
 * pump-1 with valve pump-1-valve-1, and the base regulator defaults to pump-2 with no valve.
 * Clients read the settings with "get-settings". With "set-sensor-config" they replace the
 * averaging setting, which is saved to the session and sent to every client. It sends no device
 * commands, so initialisation finishes inside startup.
 */
package psi.bioreactor.plugin.def.server.common.chemostat;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.SensorAvgConfig;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

/**
 * Подсистема хемостата с регуляторами рН по кислоте и по основанию.
 *
 */
public class ChemostatSubSystem extends DeviceSubSystem {
    public static final String KEY = "chemostat";

    private PhReg phRegAcid, phRegBase;
    /**
     * This is read and changed by the master handler, and it is saved to the session under
     * "sensorConfig".
     */
    SensorAvgConfig sensorConfig;

    public ChemostatSubSystem(Device<?, ?> device) {
        super(KEY, device);

        String defValveKey = AccessoryBase.buildKey("pumps", "pump-1-valve-1");
        String defPumpKey = AccessoryBase.buildKey("pumps", "pump-1");
        // The boolean argument is true for the acid regulator and false for the base one.
        phRegAcid = new PhReg(true, this, defPumpKey, defValveKey);
        defPumpKey = AccessoryBase.buildKey("pumps", "pump-2");
        phRegBase = new PhReg(false, this, defPumpKey, null);

        // extract settings
        ConfigSession config = ConfigSession.getInstance();

        // Default values are built first, with 3 and 0.6, and then overlaid with whatever the
        // session has stored under "sensorConfig".
        sensorConfig = SensorAvgConfig.createN(3, 0.6);
        sensorConfig.deserializeFromSession(this, "sensorConfig", config);

        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
                switch(op) {
                    case "get-settings" : {
                        ParMap.Builder bld = new ParMap.Builder();
                        // "range" is always sent as 0 here.
                        bld.put("range", 0);
                        bld.put("sensor-config", sensorConfig);
                        sendPacket(connId, "settings", bld.getMap());
                        break;
                    }
                    case "set-sensor-config" : {
                        sensorConfig.deserialize(par);
                        // apply and store in the config session
                        ConfigSession cfg = ConfigSession.getInstance();
                        // ChemostatSubSystem.this is needed because a plain this inside the
                        // anonymous handler would mean the handler, not the subsystem.
                        sensorConfig.serializeToSession(ChemostatSubSystem.this, "sensorConfig", cfg);
                        // The new setting is sent to all connections, not only the one that
                        // changed it, so every client stays in step.
                        sendPacketToAll("sensor-config", sensorConfig);
                        break;
                    }
                }
            }
        };
        setMasterHandler(handler);
    }

    @Override
    public void startup() throws ModuleException {
        super.startup();
        // There is one init step and it is marked done at once, because no initial commands are
        // sent.
        init.reset(1);
        init.addInit();
    }

    @Override
    public void initAnswerHandlers() {
    }

    @Override
    protected void registerAccessories() {
        addAccessory(phRegAcid);
        addAccessory(phRegBase);
    }
}
