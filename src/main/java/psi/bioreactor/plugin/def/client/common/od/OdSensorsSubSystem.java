/*
 * Builds OD sensors from the device's "settings" reply, plus a quotient and a delta of the first
 * two sensors when the reply provides them. startup raises the minimum init count and requests
 * settings, and handleSettings counts that init. registerAccessories and createControlDeckPanels
 * read odSensors, which stays null until settings are handled. Several instances are told apart by
 * sysIdx: -1 means a single unnumbered subsystem, and indices from 0 are shown starting at 1.
 */
package psi.bioreactor.plugin.def.client.common.od;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.accessories.DeltaAccessory;
import psi.bioreactor.client.accessories.QuotientAccessory;
import psi.bioreactor.client.calibration.ClientAccessoryCalibration;
import psi.bioreactor.client.gui.calibration.CalibrationControlPanel;
import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;

public class OdSensorsSubSystem extends DeviceSubSystem {
    private static final Logger logger = Logger.getLogger(OdSensorsSubSystem.class.getName());

    public static final String KEY = "od-sensors";

    protected ClientAccessoryBase<?, ?> odQuotient, odDelta;
    protected List<OdSensor> odSensors;
    protected int sysIdx;

    public static String buildKey(int sysIdx) {
        // Examples: sysIdx -1 gives "od-sensors", 0 gives "od-sensors-1", and 2 gives
        // "od-sensors-3".
        return sysIdx >= 0 ? (KEY + "-" + (sysIdx + 1)) : KEY;
    }

    public OdSensorsSubSystem(Device device) {
        this(device, -1);
    }

    public OdSensorsSubSystem(Device device, int sysIdx) {
        super(buildKey(sysIdx), device);
        this.sysIdx = sysIdx;
        {
            MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
                @Override
                public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
                    // Only "settings" counts an init; unknown operations are ignored.
                    switch (op) {
                        case "settings":
                            handleSettings(o);
                            break;
                        case "calib-set":
                            handleCalibSet(o, isError);
                            break;
                        case "calib-get":
                            handleCalibGet(o, isError);
                            break;
                        case "calib-shw":
                            handleCalibShw(o, isError);
                            break;
                    }
                }
            };
            setMasterHandler(handler);
        }
    }

    protected OdSensor createSensor(int odWave) {
        return new OdSensor(odWave, this);
    }

    protected ClientAccessoryBase<?, ?> createRawSensor(OdSensor odSensor, String keySuffix) {
        return new OdRaw(odSensor, keySuffix);
    }

    protected void handleSettings(ParBase o) {
        {
            // The list is rebuilt on every settings reply, which replaces any earlier sensors.
            odSensors = new ArrayList<>();
            for (ParBase item : o.getItem(0).getArray()) {
                // The first entry of each sensor item is its wavelength, which is passed to the
                // factory.
                int odWave = item.getItem(0).getInt();
                OdSensor odx = createSensor(odWave);
                try {
                    // A deserialization failure is only logged, and the sensor is still added in
                    // whatever state it reached.
                    odx.deserialize(item);
                } catch (IOException e) {
                    logger.severe("Error deserialize " + odx.getKey());
                }
                odSensors.add(odx);
            }
        }
        // The quotient and delta use the first two sensors in list order. With fewer than two
        // sensors, items 1 and 2 are not read, and a null item skips its accessory.
        if (odSensors.size() >= 2) {
            ParBase quotObj = o.getItem(1);
            ParBase deltaObj = o.getItem(2);
            OdSensor od1 = odSensors.get(0);
            OdSensor od2 = odSensors.get(1);
            if (quotObj != null) {
                odQuotient = new QuotientAccessory("od-division", this, od1, od2);
                try {
                    odQuotient.deserialize(quotObj);
                } catch (IOException e) {
                    logger.severe("Error deserialize " + odQuotient.getKey());
                }
            }
            if (deltaObj != null) {
                odDelta = new DeltaAccessory("od-delta", this, od1, od2);
                try {
                    odDelta.deserialize(deltaObj);
                } catch (IOException e) {
                    logger.severe("Error deserialize " + odDelta.getKey());
                }
            }
        }
        // The init is counted even when some deserialization failed.
        init.addInit();
    }

    @Override
    public void startup() throws ModuleException {
        init.addMinInits(1);
        sendPacketC("get-settings");
        super.startup();
    }

    @Override
    protected void registerAccessories() {
        addAllAccessories(odSensors);
        {
            // Only the subsystem with index 0 obtains the first sensor's calibration here, and
            // this requires at least one sensor. A subsystem with index -1 obtains it later, in
            // createControlDeckPanels.
            if (sysIdx == 0) {
                OdSensor od1 = odSensors.get(0);
                od1.obtainCalibration("std");
            }
        }
        // Raw accessories are added only when the server records raws and the user has developer
        // access. Each sensor then gets two, one with each suffix.
        if (getServer().isRecordingRaws() && getServer().hasAccess(Role.DEVELOPER)) {
            for (OdSensor odSensor : odSensors) {
                addAccessory(createRawSensor(odSensor, OdRaw.FL));
                addAccessory(createRawSensor(odSensor, OdRaw.BG));
            }
        }
        if (odQuotient != null) {
            addAccessory(odQuotient);
        }
        if (odDelta != null) {
            addAccessory(odDelta);
        }
    }

    @Override
    public String getName() {
        // Example: sysIdx 0 gives "OD Sensors #1".
        return sysIdx >= 0 ? ("OD Sensors #" + (sysIdx + 1)) : "OD Sensors";
    }

    @Override
    public ControlPanel[] createControlDeckPanels() {
        // Subsystems with index -1 or 0 get a calibration panel for the first sensor's "std"
        // calibration. Higher indices get no panels.
        if (sysIdx > 0) {
            return null;
        }
        OdSensor od = odSensors.get(0);
        ClientAccessoryCalibration odCalib = od.obtainCalibration("std");
        return new ControlPanel[]{
                new CalibrationControlPanel(this, odCalib, "OD Sensors: calibration"),
        };
    }
}
