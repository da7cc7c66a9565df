/*
 * Runs the OD measurement for one multi-cultivator vessel with two sensors whose wavelengths come
 * from configuration, plus quotient, delta and optional raw accessories. Answers to both measure
 * command ids go through handleOdResult. It drops answers for other vessels and passes each answer
 * to the matching sensor and its derived accessories. Only vessel 0 registers the calibration
 * handlers; they resume suspended accessories, re-query calibration and re-measure the sensors,
 * and report the result to the experiment and frontends.
 */
package psi.bioreactor.plugin.def.server.multicultivator.od;

import java.util.logging.Logger;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.plugin.def.server.common.od.OdRaw;
import psi.bioreactor.plugin.def.server.common.od.OdSensorsCmdIds;
import psi.bioreactor.plugin.def.server.common.od.OdSensorsSubSystemCommon;
import psi.bioreactor.plugin.def.server.multicultivator.DeviceMultiCultivator;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class OdSensorsSubSystem extends OdSensorsSubSystemCommon<OdSensor> {

    private static final Logger logger = Logger.getLogger(OdSensorsSubSystem.class.getName());
    /**
     * One sensor for each of the first-od and second-od wavelengths.
     */
    private static final int SENSORS_COUNT = 2;


    /**
     * Only the measure and calibrate ids are set, so GET_OD_CALIBRATION keeps the OdSensorsCmdIds
     * default, and the null checks in the calibration handlers depend on it.
     */
    private static OdSensorsCmdIds createCmdIds() {
        OdSensorsCmdIds odCmdIds = new OdSensorsCmdIds();
        odCmdIds.MEASURE_OD = (short) 1092;
        odCmdIds.CALIBRATE_OD = (short) 1093;
        return odCmdIds;
    }

    /**
     * Zero-based; labels add one, and handleOdResult compares it with the first request parameter.
     */
    int vesselId;

    public OdSensorsSubSystem(Device<?, ?> device, int vesselId) {
        super("od-sensors-" + (vesselId + 1), device, createCmdIds(), SENSORS_COUNT);
        this.vesselId = vesselId;
    }

    public int getVesselId() {
        return vesselId;
    }

    @Override
    public void startup() throws ModuleException {
        super.startup();
        init.reset(1);

        ConfigSession cfg = ConfigSession.getInstance();
        // Wavelengths default to 680 and 720 nm when first-od or second-od is not configured.
        int od1 = cfg.getDeviceSubSysIntProperty(this, "first-od", 680);
        int od2 = cfg.getDeviceSubSysIntProperty(this, "second-od", 720);
        createSensors("OD Quotient #" + (vesselId + 1), "OD Delta #" + (vesselId + 1), od1, od2);

        init.addInit();
    }

    @Override
    protected OdSensor createSensor(int odWave, int channel, short cmdMeasureId) {
        // The cmdMeasureId argument is not used; every sensor measures with MEASURE_OD.
        return new OdSensor(this, odWave, channel, cmdIds.MEASURE_OD);
    }

    @Override
    protected ServerAccessoryBase<?, ?> createRawSensor(OdSensor odSensor, String keySuffix, int channel) {
        return new OdRaw(this, odSensor, keySuffix, channel);
    }

    public void initAnswerHandlers() {
        // Answers to 1095 and to MEASURE_OD share one handler, matching the two branches of
        // OdSensor.doAction.
        addAnswerHandler((short) 1095, new DeviceSubSystem.AnswerHandler<Command>() {
            public void handle(Command answer) {
                handleOdResult(answer);
            }
        });
        addAnswerHandler(cmdIds.MEASURE_OD, new DeviceSubSystem.AnswerHandler<Command>() {
            public void handle(Command answer) {
                handleOdResult(answer);
            }
        });

        // Registered by vessel 0 only, so a calibration answer is handled by one subsystem rather
        // than once per vessel.
        if (vesselId == 0) {
            addAnswerHandler(cmdIds.CALIBRATE_OD, new DeviceSubSystem.AnswerHandler<Command>() {
                public void handle(Command answer) {
                    // Nothing happens unless dummyCalibAcc is set; if it is, suspended accessories
                    // are resumed and the result is reported even for an error answer.
                    if (dummyCalibAcc != null) {
                        // resume the accessories suspended by the dummy calibration accessory
                        getGroup().resumeAllSuspendables(dummyCalibAcc, false, false);

                        /* the OD calibration has changed, make the sensors query the new calibration.
                         */
                        if (!answer.isError()) {
                            if (cmdIds.GET_OD_CALIBRATION != null) {
                                for (OdSensor od : odSensors) {
                                    sendCommand(cmdIds.GET_OD_CALIBRATION, od.getChannel());
                                    // Each sensor's action runs with uptime 0 right after its
                                    // calibration is requested.
                                    od.doActionWrapper(0);
                                }
                            }
                        }

                        Command cmd = answer.getPeer();
                        // The result is reported against the first sensor, together with the
                        // request that caused it.
                        handleHwSetCalibration(odSensors.get(0), "std", cmd, answer, -1);
                    }
                }
            });


            // sent by the firmware when OD was calibrated on the device
            addAnswerHandler((short) 11006, new DeviceSubSystem.AnswerHandler<Command>() {
                public void handle(Command answer) {
                    /* the OD calibration has changed, make the sensors query the new calibration.
                    */
                    if (!answer.isError()) {
                        if (cmdIds.GET_OD_CALIBRATION != null) {
                            for (OdSensor od : odSensors) {
                                sendCommand(cmdIds.GET_OD_CALIBRATION, od.getChannel());
                                od.doActionWrapper(0);
                            }
                        }
                    }
                    // notify experiment event
                    String msg = "OD was calibrated on the device";
                    // The event and the frontend packet are sent whether or not the answer is an
                    // error.
                    addExperimentEvent(WatchDogEventType.WARNING, msg);
                    // notify frontends
                    sendPacketToAll("calib-shw", "od", "std", msg);
                }
            });
        }
    }

    public int getVesselsCount() {
        return ((DeviceMultiCultivator) getDevice()).getVesselsCount();
    }

    protected void handleOdResult(Command answer) {
        Command cmd = answer.getPeer();
        final int vesselIdP = cmd.getIntParam(0);
        // The request's first parameter is the vessel id, and answers for other vessels are
        // ignored here.
        if (vesselIdP != vesselId) {
            return;
        }
        int ch = cmd.getIntParam(1);
        // The request's second parameter is used directly as the list index, e.g. channel 1
        // selects the second sensor.
        OdSensor odSensor = odSensors.get(ch);
        if (odSensor != null) {
            odSensor.handleAccessoryResponse(answer);
            if (odQuotient != null) {
                // Derived accessories copy the sensor's last times before handling the same
                // answer, keeping them aligned with it.
                odQuotient.copyLastTimes(odSensor);
                odQuotient.handleAccessoryResponse(answer);
            }
            if (odDelta != null) {
                odDelta.copyLastTimes(odSensor);
                odDelta.handleAccessoryResponse(answer);
            }

            // Raw flash and background accessories are looked up by the sensor key with -fl and
            // -bg suffixes, and only while raws are being recorded.
            if (Server.getInstance().isRecordingRaws()) {
                OdRaw odRawFl = (OdRaw) getAccessory(odSensor.getKey() + "-fl");
                odRawFl.copyLastTimes(odSensor);
                odRawFl.handleAccessoryResponse(answer);

                OdRaw odRawBg = (OdRaw) getAccessory(odSensor.getKey() + "-bg");
                odRawBg.copyLastTimes(odSensor);
                odRawBg.handleAccessoryResponse(answer);
            }
        }
    }
}
