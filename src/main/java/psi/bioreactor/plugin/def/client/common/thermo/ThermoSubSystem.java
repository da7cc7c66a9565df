/*
 * Groups a device's thermoregulator and temperature sensor under one subsystem and fetches their
 * temperature limits at startup. startup raises the required init count by one and sends
 * get-settings. The master handler answers a "settings" packet by pushing min-temp and max-temp
 * into the sensor range and into the regulator, which is reset to off with a NaN value, and then
 * records the init as done. Packets with any other op name are ignored.
 */
package psi.bioreactor.plugin.def.client.common.thermo;

import java.util.logging.Logger;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.core.common.thermo.ThermoRegBase;

public class ThermoSubSystem extends DeviceSubSystem {

    private static final Logger logger = Logger.getLogger(ThermoSubSystem.class.getName());
    private static final String KEY = "thermo";

    /**
     * Field initializers run after super(key, device) returns and before the handler below is
     * built, so reg and sens already exist when the handler or registerAccessories uses them.
     */
    public ThermoReg reg = new ThermoReg(this);
    public ThermoSensor sens = new ThermoSensor(this);

    public ThermoSubSystem(Device device) {
        this(KEY, device);
    }

    public ThermoSubSystem(String key, Device device) {
        super(key, device);
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {

            @Override
            public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
                if ("settings".equals(op)) {
                    double min = o.get("min-temp").getDouble();
                    double max = o.get("max-temp").getDouble();
                    sens.initializeRange(min, max);
                    reg.initialize(Double.NaN, min, max, ThermoRegBase.OFF);
                    init.addInit();
                }
            }
        };
        setMasterHandler(handler);
    }

    @Override
    public void startup() throws ModuleException {
        // The required count is raised before the request is sent, so the matching addInit in the
        // settings handler has a pending init to satisfy.
        init.addMinInits(1);
        sendPacketC("get-settings");
        super.startup();
    }

    @Override
    protected void registerAccessories() {
        addAccessory(reg);
        addAccessory(sens);
    }

    @Override
    public String getName() {
        return "Thermoregulator";
    }

    @Override
    public ControlPanel[] createControlDeckPanels() {
        return null;
    }

}
