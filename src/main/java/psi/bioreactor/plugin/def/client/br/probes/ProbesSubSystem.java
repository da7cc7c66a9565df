/*
 * Implements the client side of the "probes" device subsystem. startup first expects one
 * initialization step and then requests the settings. When the "settings" reply arrives, it builds
 * the O2/H2 sensor in the reported mode, deserializes the four accessories from it and completes
 * that step. registerAccessories then adds them, so it relies on the reply having created the
 * O2/H2 sensor. Calibration replies are handed to the base class handlers.
 */
package psi.bioreactor.plugin.def.client.br.probes;

import java.util.logging.Logger;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.client.common.probes.Co2MediumSensor;
import psi.bioreactor.plugin.def.client.common.probes.PhSensor;
import psi.bioreactor.plugin.def.core.common.probes.O2H2SensorBase;

public class ProbesSubSystem extends DeviceSubSystem {

    private static final Logger logger = Logger.getLogger(ProbesSubSystem.class.getName());
    public static final String KEY = "probes";
    private PhSensor<ProbesSubSystem> ph = new PhSensor<>(this);
    private PhSensorRaw phRaw = new PhSensorRaw(ph);
    private O2H2Sensor o2h2;
    /**
     * Holds -1 until the settings reply supplies the O2/H2 sensor mode.
     */
    private int o2h2Mode = -1;
    private Co2MediumSensor<ProbesSubSystem> co2Medium = new Co2MediumSensor<>(this, "µmol/l");

    public ProbesSubSystem(Device device) {
        super(KEY, device);

        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase params, boolean isError) {
                switch (op) {
                    case "settings":
                        // The mode is read before the sensor is built, because the O2H2Sensor
                        // constructor takes it.
                        o2h2Mode = params.get("o2h2-mode").getInt();
                        o2h2 = new O2H2Sensor(o2h2Mode, ProbesSubSystem.this);
                        deserializeAcc(ProbesSubSystem.this.ph, params);
                        deserializeAcc(ProbesSubSystem.this.phRaw, params);
                        deserializeAcc(ProbesSubSystem.this.co2Medium, params);
                        deserializeAcc(ProbesSubSystem.this.o2h2, params);
                        init.addInit();
                        break;
                    case "o2h2-mode":
                        // Only the stored mode changes; the existing sensor is not rebuilt, so the
                        // user is asked to restart the server.
                        o2h2Mode = params.getInt();
                        DialogUtils.showErrorMessage("The O2H2 sensor polarity was changed - please restart the server");
                        break;
                    case "calib-set":
                        handleCalibSet(params, isError);
                        break;
                    case "calib-get":
                        handleCalibGet(params, isError);
                        break;
                    case "calib-shw":
                        handleCalibShw(params, isError);
                        break;
                }
            }
        };
        setMasterHandler(handler);
    }

    @Override
    public void startup() throws ModuleException {
        // The expected init count is raised before the request is sent, so initialization waits
        // for the settings reply's addInit.
        init.addMinInits(1);
        sendPacketC("get-settings");
        super.startup();
    }

    @Override
    protected void registerAccessories() {
        addAccessory(o2h2);
        // The O2/H2 sensor gets its std and temp calibrations only in O2 mode.
        if (o2h2Mode == O2H2SensorBase.O2_MODE) {
            o2h2.obtainCalibration("std");
            o2h2.obtainCalibration("temp");
        }
        addAccessory(co2Medium);
        co2Medium.obtainCalibration("std");
        addAccessory(ph);
        ph.obtainCalibration("std");
        ph.obtainCalibration("temp");

        // The raw pH accessory is registered only when the server records raw values and the user
        // has the developer role.
        if (getServer().isRecordingRaws() && getServer().hasAccess(Role.DEVELOPER)) {
            addAccessory(phRaw);
        }
    }

    @Override
    public String getName() {
        return "Probes";
    }

    @Override
    public ControlPanel[] createControlDeckPanels() {
        return null;
    }
}
