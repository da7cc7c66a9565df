/*
 * Manages the fixed pair of OD sensor channels on the device: startup builds the two sensors and
 * loads their calibration constants, and the answer handlers route each device reply to the sensor
 * whose channel it concerns. Sensors come from one of two sources: a LED-types query when the
 * command set defines it, or the configured first-od and second-od properties. Measurement answers
 * go to the channel's sensor and then to the quotient, delta and raw accessories, which copy that
 * sensor's timestamps before handling the same answer. Calibration answers and device-side
 * calibration notices reload the constants and notify clients.
 */
package psi.bioreactor.plugin.def.server.br.od;

import java.util.logging.Logger;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.plugin.def.server.common.od.OdRaw;
import psi.bioreactor.plugin.def.server.common.od.OdSensorsCmdIds;
import psi.bioreactor.plugin.def.server.common.od.OdSensorsSubSystemCommon;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class OdSensorsSubSystem extends OdSensorsSubSystemCommon<OdSensor> {
    private static final Logger logger = Logger.getLogger(OdSensorsSubSystem.class.getName());

    /**
     * Fixes the number of channels, so channels 0 and 1 are the only ones queried for calibration.
     */
    private static final int SENSORS_COUNT = 2;

    public OdSensorsSubSystem(Device<?, ?> device, OdSensorsCmdIds cmdIds) {
        super("od-sensors", device, cmdIds, SENSORS_COUNT);
    }

    @Override
    public void startup() throws ModuleException {
        super.startup();
        // The init tracker is reset before any init command is queued, and addInit is called only
        // after all of them are queued.
        this.init.reset(1);

        if (this.cmdIds.GET_OD_LED_TYPES != null) {
            this.sendInitCommand(this.cmdIds.GET_OD_LED_TYPES);
        } else {
            ConfigSession cfg = ConfigSession.getInstance();
            // Without a LED-types command the sensors are built at once from configuration;
            // otherwise they are built later, in the GET_OD_LED_TYPES answer handler.
            int od1 = cfg.getDeviceSubSysIntProperty(this, "first-od", 680);
            int od2 = cfg.getDeviceSubSysIntProperty(this, "second-od", 720);
            this.createSensors(null, null, od1, od2);
        }

        if (this.cmdIds.GET_OD_CALIBRATION != null) {
            for (int ch = 0; ch < SENSORS_COUNT; ch++) {
                this.sendInitCommand(this.cmdIds.GET_OD_CALIBRATION, ch);
            }
        }
        this.init.addInit();
    }

    @Override
    protected OdSensor createSensor(int odWave, int channel, short cmdMeasureId) {
        // The measure command id passed in is not used; every sensor gets MEASURE_OD from the
        // command id set.
        return new OdSensor(this, odWave, channel, this.cmdIds.MEASURE_OD);
    }

    @Override
    protected ServerAccessoryBase<?, ?> createRawSensor(OdSensor odSensor, String keySuffix, int channel) {
        return new OdRaw(this, odSensor, keySuffix, channel);
    }

    /**
     * Handlers for the optional commands are registered only when their ids exist, matching the
     * commands that startup sends.
     */
    public void initAnswerHandlers() {
        if (this.cmdIds.GET_OD_LED_TYPES != null) {
            addAnswerHandler(this.cmdIds.GET_OD_LED_TYPES,
                    new DeviceSubSystem.AnswerHandler<Command>() {
                        public void handle(Command answer) {
                            // An error answer leaves both values at 0, so the check below always
                            // falls back to configuration.
                            int od1 = 0, od2 = 0;

                            if (!answer.isError()) {
                                od1 = answer.getIntParam(0);
                                od2 = answer.getIntParam(1);
                            }
                            // If either value is below 400, both are replaced: an answer of 650
                            // and 0 yields the configured pair, by default 680 and 720, not 650
                            // and 720.
                            if (od1 < 400 || od2 < 400) {
                                ConfigSession cfg = ConfigSession.getInstance();
                                od1 = cfg.getDeviceSubSysIntProperty(OdSensorsSubSystem.this, "first-od", 680);
                                od2 = cfg.getDeviceSubSysIntProperty(OdSensorsSubSystem.this, "second-od", 720);
                            }

                            createSensors(null, null, od1, od2);
                        }
                    }
            );
        }

        if (this.cmdIds.GET_OD_CALIBRATION != null) {
            addAnswerHandler(this.cmdIds.GET_OD_CALIBRATION,
                    new DeviceSubSystem.AnswerHandler<Command>() {
                        public void handle(Command answer) {
                            if (!answer.isError()) {
                                // The peer is the request that produced this answer, and its first
                                // parameter is the channel that was queried.
                                Command cmd = answer.getPeer();
                                int ch = cmd.getIntParam(0);
                                OdSensor odSensor = odSensors.get(ch);
                                if (odSensor != null) {
                                    odSensor.setCalibrationConst(answer.getIntParam(0));
                                }
                            } else if (init.isReady()) {
                                // Calibration read errors are reported to clients only after
                                // initialization is ready, so failures during startup stay silent.
                                sendPacketToAll("#calib-shw", "od", "std", answer.getError());
                            }
                        }
                    }
            );
        }

        addAnswerHandler(this.cmdIds.MEASURE_OD,
                new DeviceSubSystem.AnswerHandler<Command>() {
                    public void handle(Command answer) {
                        // The channel comes from the original request rather than the answer,
                        // because the answer carries only the measured data.
                        Command cmd = answer.getPeer();
                        int ch = cmd.getIntParam(0);
                        OdSensor odSensor = odSensors.get(ch);
                        if (odSensor != null) {
                            odSensor.handleAccessoryResponse(answer);

                            // Derived accessories copy the sensor's timestamps first, so their
                            // values carry the same times as the raw measurement.
                            if (odQuotient != null) {
                                odQuotient.copyLastTimes(odSensor);
                                odQuotient.handleAccessoryResponse(answer);
                            }
                            if (odDelta != null) {
                                odDelta.copyLastTimes(odSensor);
                                odDelta.handleAccessoryResponse(answer);
                            }
                            // Raw accessories are looked up by the sensor key plus "-fl" or "-bg",
                            // and each is fed the same answer.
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
        );

        addAnswerHandler(this.cmdIds.CALIBRATE_OD, new DeviceSubSystem.AnswerHandler<Command>() {
            public void handle(Command answer) {
                // resume "dummy" measure
                if (dummyCalibAcc != null) {
                    // Runs only while a dummy calibration accessory is set, and resumes the
                    // measurements that the calibration suspended.
                    getGroup().resumeAllSuspendables(dummyCalibAcc, false, false);
                    if (!answer.isError()) {
                        if (cmdIds.GET_OD_CALIBRATION != null) {
                            // After a successful calibration, each channel's constants are re-read
                            // and its measurement is triggered again.
                            for (OdSensor od : odSensors) {
                                sendCommand(cmdIds.GET_OD_CALIBRATION, od.getChannel());
                                od.doActionWrapper(0);
                            }
                        }
                    }
                    // The calibration result is reported through channel 0's sensor whether or not
                    // the answer was an error.
                    Command cmd = answer.getPeer();
                    handleHwSetCalibration(odSensors.get(0), "std", cmd, answer, -1);
                }
            }
        });

        // the device reports that OD was calibrated on it; reload the calibration constants
        addAnswerHandler((short) 11006, new DeviceSubSystem.AnswerHandler<Command>() {
            public void handle(Command answer) {
                // The device may send this notice without a request, so the constants are re-read
                // for every existing sensor.
                if (cmdIds.GET_OD_CALIBRATION != null) {
                    for (OdSensor od : odSensors) {
                        sendCommand(cmdIds.GET_OD_CALIBRATION, od.getChannel());
                    }
                }
                String msg = "OD was calibrated on the device";
                addExperimentEvent(WatchDogEventType.WARNING, msg);
                sendPacketToAll("calib-shw", "od", "std", msg);
            }
        });
    }

    /**
     * The subsystem itself keeps no hardware backup; empty overrides leave both operations without
     * effect here.
     */
    @Override
    public void createHwBackup() { }

    @Override
    public void restoreHwBackup(String target) { }
}
