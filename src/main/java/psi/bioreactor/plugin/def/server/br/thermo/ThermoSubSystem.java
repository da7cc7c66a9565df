/*
 * Runs the temperature part of a device as numbered commands and their answers, linking a
 * ThermoReg regulator with a ThermoSensor. Startup sends command 1081 to read regulator settings
 * and command 1191 to read sensor calibration. The answer to 1081 initialises both the regulator
 * and the sensor range, while other answer handlers pass readings, intensity changes and
 * calibration results to the regulator or the sensor. Answers to 11000 are ignored until
 * initialisation is ready. A client that sends "get-settings" gets the regulator's min and max
 * temperature back as a "settings" packet.
 */
package psi.bioreactor.plugin.def.server.br.thermo;

import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.server.common.thermo.ThermoSensor;
import psi.bioreactor.plugin.def.server.common.thermo.ThermoSubSystemCommon;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class ThermoSubSystem extends ThermoSubSystemCommon<ThermoReg, ThermoSensor> {

    private static final Logger logger = Logger.getLogger(ThermoSubSystem.class.getName());

    public ThermoSubSystem(Device<?, ?> device) {
        super("thermo", device);
        // Only "get-settings" is answered, and the reply goes to the asking connection alone. Any
        // other op falls through and is ignored.
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
                if ("get-settings".equals(op)) {
                    ParMap.Builder bld = new ParMap.Builder();
                    bld.put("min-temp", reg.getMin());
                    bld.put("max-temp", reg.getMax());
                    sendPacket(connId, "settings", bld.getMap());
                }
            }
        };
        setMasterHandler(handler);
    }

    @Override
    protected ThermoReg createRegulator() {
        return new ThermoReg(this);
    }

    @Override
    protected ThermoSensor createSensor() {
        // The sensor's reading is tied to command id 1090, whose answers are handled below.
        return new ThermoSensor("Current temperature", (short)1090, this);
    }
    @Override
    public void startup() throws ModuleException {
        super.startup();
        // The init tracker is reset to one step before the two initial commands are sent, and
        // addInit is called only after both are queued.
        init.reset(1);
        sendInitCommand((short)1081);
        sendInitCommand((short)1191);
        init.addInit();
    }

    @Override
    public void initAnswerHandlers() {
        // Before initialisation is ready this answer is dropped. Afterwards it applies the user
        // override to the regulator and asks for the settings again with 1081, so the regulator is
        // initialised anew.
        addAnswerHandler((short)11000, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                if (init.isReady()) {
                    userProtoOverride(reg);
                    sendCommand((short)1081);
                }
            }
        });
        addAnswerHandler((short)1090, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                // The old error flag is read before handleAccessoryResponse runs, because that
                // call may change it. If the sensor was fine and this answer is an error, or the
                // reverse, the regulator is told to reset.
                boolean wasError = sens.hasError();
                sens.handleAccessoryResponse(answer);
                if (wasError != answer.isError()) {
                    reg.needReset(true);
                }
            }
        });

        addAnswerHandler((short)1081, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                if (!answer.isError()) {
                    try {
                        // Parameters 0 to 2 are read as doubles and parameter 3 as an int.
                        // Parameters 1 and 2 also become the sensor's range.
                        reg.initialize(answer.getDoubleParam(0), answer.getDoubleParam(1), answer.getDoubleParam(2), answer.getIntParam(3));
                        sens.initializeRange(answer.getDoubleParam(1), answer.getDoubleParam(2));
                    }
                    catch(Exception e) { // there may be incompatible firmware
                        logger.log(Level.SEVERE, "TR error", e);
                        // These fallback values give the regulator 0.0, 0.0, 60.0 and 0 and set
                        // the sensor range to 0 to 60, so both still hold usable values while the
                        // error is shown.
                        reg.initialize(0.0, 0.0, 60.0, 0);
                        sens.initializeRange(0.0, 60.0);
                        reg.setError("Incompatible firmware");
                    }
                }
                else {
                    reg.setError(CommandDefs.getError(answer));
                }

                // The peer is the command this answer replies to. Only a command with no client
                // connection id, once init is ready, makes the regulator handle an accessory
                // change with a NaN value.
                Command cmd = answer.getPeer();
                if(init.isReady() && cmd.getClientConnId() == null) {
                    reg.handleAccessoryChange(true, Double.NaN);
                }
            }
        });

        addAnswerHandler((short)1083, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                reg.handleAccessoryResponse(answer);
            }
        });

        addAnswerHandler((short)1082, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                reg.handleIntensityChange(answer);
            }
        });

        addAnswerHandler((short)1191, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                // A good calibration answer is stored as the "std" calibration at index 0. Error
                // answers leave the sensor calibration as it was.
                if (!answer.isError())
                    handleHwGetCalibration(sens, "std", answer, 0);
            }
        });

        addAnswerHandler((short)1192, new DeviceSubSystem.AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                if (!answer.isError()) {
                    // Setting calibration needs both the original request, which is the peer, and
                    // the answer.
                    Command cmd = answer.getPeer();
                    handleHwSetCalibration(sens, "std", cmd, answer, 0);
                }
            }
        });
    }
}
