/*
 * Runs the pH regulation part of a chemostat device: it registers an acid and a base regulator
 * accessory and keeps the device's range and sensor-averaging settings. At startup it asks the
 * device for its settings. The packet handler fills range and sensorConfig from the "settings"
 * reply and then marks that init step done. Later "range" packets update only the range.
 * setSensorConfig stores new settings locally and sends them to the device.
 */
package psi.bioreactor.plugin.def.client.common.chemostat;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.accessories.SensorAvgConfig;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;

public class ChemostatSubSystem extends DeviceSubSystem {

    public static final String KEY = "chemostat";

    /**
     * Holds the latest range from either a "settings" or a "range" packet, and stays 0.0 until one
     * arrives.
     */
    public double range;
    private PhReg phRegAcid = new PhReg(true, this);
    private PhReg phRegBase = new PhReg(false, this);
    /**
     * The default until the device reports otherwise. A "settings" reply deserializes into this
     * same object instead of replacing it.
     */
    private SensorAvgConfig sensorConfig = SensorAvgConfig.createLast();

    public ChemostatSubSystem(Device device) {
        super(KEY, device);
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
                // Packets with any other operation name are ignored.
                switch (op) {
                    case "settings":
                        range = o.get("range").getDouble();
                        // The sensor-config part is optional; if it is absent, the current
                        // settings stay as they are.
                        ParBase sensorCfg = o.get("sensor-config");
                        if (sensorCfg != null) {
                            sensorConfig.deserialize(sensorCfg);
                        }
                        // Marks the init step that startup reserved as done.
                        init.addInit();
                        break;
                    case "range":
                        range = o.getDouble();
                        break;
                }
            }
        };
        setMasterHandler(handler);
    }

    @Override
    public void startup() throws ModuleException {
        // The required init is reserved before the request is sent, so the reply's addInit always
        // has a matching count to fill.
        init.addMinInits(1);
        sendPacketC("get-settings");
        super.startup();
    }

    @Override
    protected void registerAccessories() {
        addAccessory(phRegAcid);
        addAccessory(phRegBase);
    }

    @Override
    public String getName() {
        return "pH Regulator";
    }

    SensorAvgConfig getSensorConfig() {
        return sensorConfig;
    }

    void setSensorConfig(SensorAvgConfig cfg) {
        sensorConfig = cfg;
        // The settings are stored before they are sent, so getSensorConfig already returns them
        // while the packet is on its way.
        sendPacketC("set-sensor-config", sensorConfig);
    }

    @Override
    public ControlPanel[] createControlDeckPanels() {
        return null;
    }

}
