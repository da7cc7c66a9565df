/*
 * Holds two PWM registers, stirrer and pump, and uses only the one that the type field selects (0
 * for the stirrer, 1 for the pump). Startup sends query 1060, and its answer seeds the active
 * register or marks it with an error. Answers to 1061 go to the active register. An 11206 answer,
 * once init is ready, applies the user override and queries again. A master packet handler reports
 * the type and, on set-pwm-type, swaps the registered accessory, stores the new type in the device
 * properties and the config session, and echoes it back.
 */
package psi.bioreactor.plugin.def.server.br.pwm;

import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandBuilder;
import psi.bioreactor.message.command.CommandDefSet;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public class PwmSubSystem extends DeviceSubSystem {

    private static final Logger logger = Logger.getLogger(PwmSubSystem.class.getName());

    public static final String KEY = "pwm";

    /**
     * Chooses the active register through getCurrent. Only set-pwm-type changes it after
     * construction.
     */
    private int type;

    private PwmReg stirrer;

    private PwmReg pump;

    public PwmSubSystem(int pwmType, Device<?, ?> device) {
        super(KEY, device);
        type = pwmType;
        pump = new PwmReg("pump", "PWM pump", this);
        stirrer = new PwmReg("stirrer", "Stirrer", this);

        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
                switch (op) {
                    case "get-settings":
                        sendPacket(connId, "settings", type);
                        break;
                    case "set-pwm-type": {
                        PwmReg oldPwm = getCurrent();
                        Command errAnswer = createErrAnswer();
                        // The outgoing register receives a 302 error answer before it is removed.
                        // That answer is null if building it failed.
                        oldPwm.handleAccessoryResponse(errAnswer);
                        removeAccessory(connId, oldPwm);
                        // The type must change before the next getCurrent call so that it returns
                        // the new register. A value other than 0 or 1 makes that call throw
                        // IllegalArgumentException after the old register has already been
                        // removed.
                        type = par.getInt();
                        getDevice().getProperties().put("pwm-accessory", type);
                        PwmReg newPwm = getCurrent();
                        addAccessory(connId, newPwm);
                        ConfigSession config = ConfigSession.getInstance();
                        config.setDeviceProperty(getDevice(), "pwm-accessory", type);
                        sendPacket(connId, "pwm-type", type);
                        break;
                    }
                }
            }
        };
        setMasterHandler(handler);
    }

    /**
     * Builds answer code 302 from the device's supported command set. On CommandException it logs
     * the failure and returns null.
     */
    private Command createErrAnswer() {
        Command result;
        try {
            CommandDefSet supportedCommands = ((CommandDevice) getDevice()).supportedCommands();
            result = CommandBuilder.buildAnswer(supportedCommands, (short) 302);
        } catch (CommandException e) {
            logger.log(Level.SEVERE, getName() + ": cannot create no-such-component answer", e);
            result = null;
        }
        return result;
    }

    @Override
    public void startup() throws ModuleException {
        super.startup();
        // Init tracking is reset to one expected step, then 1060 is sent and the step is
        // registered.
        init.reset(1);
        sendInitCommand((short) 1060);
        init.addInit();
    }

    /**
     * Only false applies the user override to the active register. True does nothing here.
     */
    public void setProtoOverride(boolean protoOverride) {
        if (!protoOverride) {
            userProtoOverride(getCurrent());
        }
    }

    private PwmReg getCurrent() {
        switch (type) {
            case 0:
                return stirrer;
            case 1:
                return pump;
            default:
                // Any type other than 0 or 1 is rejected, which makes every caller of getCurrent
                // fail.
                throw new IllegalArgumentException("Invalid PWM mode: " + type);
        }
    }

    public void initAnswerHandlers() {
        addAnswerHandler((short) 1060, new AnswerHandler<Command>() {

            @Override
            public void handle(Command answer) {
                PwmReg reg = getCurrent();
                if (!answer.isError()) {
                    reg.initialize(answer.getIntParam(0),
                                   answer.getIntParam(1),
                                   answer.getIntParam(2),
                                   answer.getBoolParam(3));

                } else {
                    reg.setError(CommandDefs.getError(answer));
                }
                // The change is signalled only once init is ready. NaN is passed so that no
                // intensity is forced.
                if (init.isReady()) {
                    reg.handleAccessoryChange(true, Double.NaN); // NaN: intensity not specified
                }
            }
        });
        addAnswerHandler((short) 1061, new AnswerHandler<Command>() {

            @Override
            public void handle(Command answer) {
                getCurrent().handleAccessoryResponse(answer);
            }
        });
        addAnswerHandler((short) 11206, new AnswerHandler<Command>() {

            @Override
            public void handle(Command answer) {
                // Ignored until init is ready. After that, the override is reapplied and the
                // register's settings are read again through 1060.
                if (init.isReady()) {
                    PwmReg reg = getCurrent();
                    userProtoOverride(reg);
                    sendCommand((short) 1060);
                }
            }
        });
    }

    protected void registerAccessories() {
        // Only the active register is registered. A later set-pwm-type swaps it through the packet
        // handler.
        addAccessory(getCurrent());
    }
}
