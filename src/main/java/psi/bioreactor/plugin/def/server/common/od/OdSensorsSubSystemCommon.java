/*
 * Owns the optical density sensors of a device subsystem and the accessories derived from them.
 * Subclasses build sensors through createSensors, which assigns channels and may add a quotient
 * and a delta of the first two sensors. They then call registerAccessories so that the sensors,
 * optional raw signals and derived accessories are added to the subsystem. A master packet handler
 * answers settings requests and routes calibration get and set packets; before handling a set it
 * lazily creates a placeholder sensor whose suspend pattern the sensors use when suspending the
 * group for calibration.
 */
package psi.bioreactor.plugin.def.server.common.od;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.DeltaAccessory;
import psi.bioreactor.server.accessories.IExtendedAccessory;
import psi.bioreactor.server.accessories.QuotientAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public abstract class OdSensorsSubSystemCommon<T extends OdSensorCommon<?>> extends DeviceSubSystem {

    public static final String KEY = "od-sensors";

    protected List<T> odSensors;
    protected QuotientAccessory odQuotient;
    protected DeltaAccessory odDelta;
    protected final OdSensorsCmdIds cmdIds;
    /**
     * Placeholder sensor created on the first calib-set packet; null until then.
     */
    public IExtendedAccessory dummyCalibAcc;

    public OdSensorsSubSystemCommon(String key, Device<?, ?> device, OdSensorsCmdIds cmdIds, int sensorCount) {
        super(key, device);
        this.cmdIds = cmdIds;

        odSensors = new ArrayList<>(sensorCount);

        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
                switch (op) {
                    case "get-settings":
                        // Replies with the sensor list and the quotient and delta accessories,
                        // either of which may be null if they were not created.
                        sendPacket(connId, "settings", odSensors, odQuotient, odDelta);
                        break;
                    case "calib-set":
                        if (dummyCalibAcc == null) {
                            // Built with wave 0, channel -1 and command id -1, and never added to
                            // odSensors, so registerAccessories does not register it.
                            dummyCalibAcc = createSensor(0, -1, (short) -1);
                        }
                        handleCalibSet(connId, par);
                        break;
                    case "calib-get":
                        handleCalibGet(connId, par);
                        break;
                    case "calib-start":
                        // doNothing yet
                        break;
                    case "calib-end":
                        // doNothing yet
                        break;
                    default:
                        break;
                }
            }
        };
        setMasterHandler(handler);
    }

    protected abstract T createSensor(int odWave, int channel, short cmdId);

    protected abstract ServerAccessoryBase<?, ?> createRawSensor(T odSensor, String suffix, int idx);

    protected void createSensors(String quotLabel, String deltaLabel, int... odWaves) {
        int i = 0;
        for (int waveIdx = 0; waveIdx < odWaves.length; waveIdx++) {
            // Channels follow the order of odWaves starting at 0, so two waves get channels 0 and
            // 1.
            T odSensor = createSensor(odWaves[waveIdx], i++, cmdIds.MEASURE_OD);
            odSensors.add(odSensor);
        }
        // The quotient and delta need two sensors, so with fewer they stay null.
        if (odSensors.size() < 2) {
            return;
        }
        ConfigSession cfg = ConfigSession.getInstance();
        // Both derived accessories are on unless the subsystem config turns them off.
        boolean useDelta = cfg.getDeviceSubSysBoolProperty(this, "use-od-delta", true);
        boolean useQuotient = cfg.getDeviceSubSysBoolProperty(this, "use-od-quotient", true);
        // Only the first two sensors feed the quotient and delta, even when more waves are given.
        T od1 = odSensors.get(0);
        T od2 = odSensors.get(1);

        Color color = od1.getGraphColor().darker();

        if (useQuotient) {
            if (quotLabel == null) {
                quotLabel = QuotientAccessory.createLabel(od1, od2);
            }
            // Quotient values are bounded to -8..8.
            double max = 8;
            odQuotient = new QuotientAccessory("od-division", getKey(),
                    quotLabel, color, od1, od2, -max, max);
        }
        if (useDelta) {
            if (deltaLabel == null) {
                deltaLabel = DeltaAccessory.createLabel(od1, od2);
            }
            odDelta = new DeltaAccessory("od-delta", getKey(),
                    deltaLabel, color, od1, od2);
        }

    }

    /**
     * Must run after createSensors, since it only registers what that method stored.
     */
    protected void registerAccessories() {
        // should be called from subclasses
        addAllAccessories(odSensors);
        // A raw FL accessory at index 0 and a raw BG accessory at index 1 are added per sensor
        // only when the server has Feature.EXP_RAW.
        if (Server.hasFeature(Feature.EXP_RAW)) {
            for (T odSensor : odSensors) {
                addAccessory(createRawSensor(odSensor, OdRaw.FL, 0));
                addAccessory(createRawSensor(odSensor, OdRaw.BG, 1));
            }
        }
        if (odQuotient != null) {
            addAccessory(odQuotient);
        }
        if (odDelta != null) {
            addAccessory(odDelta);
        }
    }

    public OdSensorsCmdIds getCmdIds() {
        return cmdIds;
    }
}
