/*
 * Implements a live device stub that talks to hardware through command messages and learns the
 * device's type and id from its answers. On connect it sends WHO and GET_ID as init messages and
 * one further command; a private listener, registered in startup and removed in shutdown, picks
 * out the answers to these and to a few control commands and routes them to handleAnswer. WHO
 * answers swap the supported command set, and GET_ID and SET_ID answers store the id. The
 * switchingLand flag is set when the device is told to move between bootloader and userland and
 * cleared by the next successful WHO answer; while it is set, isBootloader and isUserland both
 * return false.
 */
package psi.bioreactor.plugin.def.server.live;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandBuilder;
import psi.bioreactor.message.command.CommandDataProcessor;
import psi.bioreactor.message.command.CommandDefSet;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.DeviceStub;

/**
 * Device stub that communicates using the commands defined in CommandDefs.
 */
public class CommandDeviceStub extends DeviceStub<Command, Command> {

    private static final Logger logger = Logger.getLogger(CommandDeviceStub.class.getName());
    
    /**
     * One listener instance, so the same object that startup adds is the one shutdown removes.
     */
    private HwCommandListener commandListener = new HwCommandListener();
        
    /**
     * Starts as the base set and is replaced by a set built from the reported type on each
     * accepted WHO answer; prepareSend builds every outgoing command from it.
     */
    private CommandDefSet supportedCommands;
    private boolean switchingLand;
    
    
    /**
     * If the base set fails to load, the error is only logged and supportedCommands stays null
     * until a WHO answer supplies a set.
     */
    public CommandDeviceStub(Dispatcher<Command, Command> dispatcher) {
        super(dispatcher);
     
        try {
            supportedCommands = CommandDefs.baseSet();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "CommandDefs.baseSet()", e);
        }
    }
    
    @Override
    public CommandDefSet getSupportedCommands() {
        return supportedCommands;
    }

    /**
     * Per the ids handled below, 0 is WHO and 8 is GET_ID, both sent as init messages; the third
     * command goes out through sendMessage instead.
     */
    @Override
    protected void connectedStartup() {
        super.connectedStartup();
                
        sendInitMessage((short) 0, /*no params*/ new Object[]{});
        sendInitMessage((short) 8, /*no params*/ new Object[]{});
        sendMessage((short) 14, /*no params*/ new Object[]{});
    }

    /**
     * Resets the init counter with 1 and adds the listener before super.startup() runs.
     */
    @Override
    public void startup() throws ModuleException {        
        init.reset(1);
        hwDispatcher.addMessageListener(commandListener);
        
        super.startup();
    }
    
    @Override
    public void shutdown() throws ModuleException {
        super.shutdown();

        hwDispatcher.removeMessageListener(commandListener);
    }

    
    
    
    
    // = Private ===============================================================

    private void updateType(String type) {

        // Example: a stored type of "[unknown]" counts as changed even if the new type string is
        // "[unknown]", and a stored type "A" with new type "B" also counts as changed.
        DeviceInfo info = getInfo();
        boolean typeChanged = "[unknown]".equals(info.getType()) || !type.equals(info.getType());

        if (!switchingLand) {
            setChanged(wasChanged() | typeChanged);
            // Once init is ready, an unchanged type returns here, so the command set is not
            // rebuilt; a changed type on the same connection clears the stored name and continues.
            if (init.isReady()) {

                // connected to the same port!
                if (typeChanged) {
                    logger.warning("Different device connected to the same port " + info.getConnId()
                            + " oldType=" + info.getType() + " newType=" + type);
                    getInfo().name = "[unknown]"; // old name not valid anymore
                } else {
                    return;
                }
            }
        }

        getInfo().setType(type);
        try {
            // On IOException the previous set stays in place, because the assignment never
            // happens.
            supportedCommands = CommandDefSet.create(type);
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        CommandDevice device = (CommandDevice) getDevice();
        
        if (supportedCommands != null) {
            if (device != null) {
                device.setSupportedCommands(supportedCommands);
            }
            // The transport's processor for this key is switched to the same set, so later
            // incoming data is parsed against the new type's definitions.
            DataProcessor proc = hwDispatcher.getTransport().getProcessor(getKey());
            ((CommandDataProcessor) proc).setSet(supportedCommands);
        }
        
        // notify only after switching between bootloader and userland
        if (typeChanged && switchingLand && (device != null)) {
            device.notifyUpdateType(type);
        }
    }

    private void updateId(int devId) {

        DeviceInfo info = getInfo();
        // A negative stored id means none is known yet, so the first id received never counts as a
        // change; e.g. stored -1 and new 5 gives false, while stored 3 and new 5 gives true.
        boolean idChanged = (info.getId() >= 0 && info.getId() != devId);

        setChanged(wasChanged() || idChanged);
        if (init.isReady()) {

            // connected to the same port!
            if (idChanged) {
                logger.warning("Different device connected to the same port " + info.getConnId()
                        + " oldId=" + info.getId() + " newId=" + devId);
                getInfo().name = "[unknown]"; // old name not valid anymore
            } else {
                return;
            }
        }
        info.setId(devId);
    }
    
    
    
    
    

    @Override
    protected Command prepareSend(Object connId, Object id, Object... args) throws MessageException {
        // The id may be any Number and is narrowed to short; a CommandException from building is
        // logged and rethrown wrapped in a MessageException.
        short cmdId = ((Number) id).shortValue();
        Command cmd;

        try {
            cmd = CommandBuilder.buildCommandA(supportedCommands, cmdId, args);
        } catch (CommandException e) {
            logger.severe("Error sending command id:" + cmdId + " to:" + connId + ": " + e.toString());
            throw new MessageException(e);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("DeviceStub sending command: " + connId + ": " + cmd.getOperation());
        }

        return cmd;
    }

    private class HwCommandListener implements MessageListener<Command> {

        /**
         * Accepts WHO, SET_ID, GET_ID and HW_SET_SERIAL_SPEED in any mode, RUN_USERLAND only in
         * bootloader mode and RUN_BOOTLOADER only in userland mode, and only for this stub's
         * connection id.
         */
        @Override
        public boolean interested(Command answer) {

            Command cmd = answer.getPeer();
            // An answer with no peer command gets -1, which matches no case, so it is never
            // accepted.
            short id = (cmd != null) ? cmd.getId().shortValue() : -1;
            boolean handled = false;

            // WHO, SET_ID, GET_ID, HW_SET_SERIAL_SPEED
            if (id == 0 || id == 9 || id == 8 || id == 20) {
                handled = true;

            } else if (isBootloader()) {
                // RUN_USERLAND
                if (id == 1004) {
                    handled = true;
                }
            } else if (isUserland()) {
                // RUN_BOOTLOADER
                if (id == 3) {
                    handled = true;
                }
            }
            return handled && answer.getConnId().equals(CommandDeviceStub.this.getConnId());
        }

        @Override
        public void receivedMessage(Command answer) {

            logger.info("DeviceStub received command: " 
                    + Utilities.shortConnId(CommandDeviceStub.this.getKey()) + ": " 
                    + answer.getOperation());
            
            Command cmd = answer.getPeer();
            try {
                if (answer.isError()) {
                    logger.warning("Command failed on device stub: "
                                + Utilities.shortConnId(CommandDeviceStub.this.getKey()) + ": op=" 
                            + cmd.getOperation());
                }
                if (CommandDefs.isEvent(answer.getId())) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Event received: " + answer.getId());
                    }
                }

                // Uses the id of the sent command when there is one, otherwise the answer's own
                // id.
                short id = (cmd == null) ? answer.getId() : cmd.getId();
                handleAnswer(id, cmd, answer);
                
            } catch (Exception e) {
                logger.log(Level.SEVERE, "", e);
            }
        }

        private boolean handleAnswer(short id, Command cmd, Command answer) {
            boolean handled = true;
            
            DeviceInfo info = getInfo();
                    
            switch (id) {
                    case 0 : // WHO
                        String type;
                        
                        // A failed WHO disconnects the stub; a disconnect failure is only logged.
                        if (answer.isError()) {
                            type = "[error]";
                            logger.severe("Error obtaining WHO: " + CommandDefs.getError(answer));

                            try {
                                //dismiss and try to reinit
                                disconnect();
                            } catch (ModuleException e) {
                                logger.severe("Error disconnecting on failed WHO: " + e.getMessage()); 
                            }
                        } else {
                            type = (String) answer.getParam(0);
                            updateType(type);
                            // Cleared after updateType so that call can still see that a land
                            // switch was in progress.
                            switchingLand = false;
                        }
                        break;
                        
                    case 3 : // RUN_BOOTLOADER
                        // Only acts in userland: the flag is set and WHO is re-sent so the new
                        // type is learned once the device answers.
                        if (isUserland()) {
                            switchingLand = true;
                            logger.info(getKey() + ": Invoked RUN_BOOTLOADER");
                            sendInitMessage((short) 0, /*no params*/ new Object[]{});
                        }
                        break;
                        
                    case 1004 : // RUN_USERLAND
                        if (isBootloader()) {
                            switchingLand = true;
                            logger.info(getKey() + ": Invoked RUN_USERLAND");
                            sendInitMessage((short) 0, /*no params*/ new Object[]{});
                        }
                        break;

                    case 20: // HW_SET_SERIAL_SPEED
                        handleHwSetSerialSpeed(cmd, answer);
                        break;

                    case 8: // GET_ID
                        long devId;
                        // An error answer is treated as id 0.
                        if (answer.isError()) {
                            devId = 0;
                        } else {
                            devId = answer.getLongParam(0);
                        }
                        // Example: a reported value of 4294967295 exceeds 2147483647, so an
                        // auxiliary id is stored directly and sent to the device with SET_ID
                        // instead of going through updateId.
                        if (devId > Integer.MAX_VALUE) {
                            //device sent garbage instead of id, set aux
                            int auxDevId = nextAuxId();
                            info.setId(auxDevId);
                            sendInitMessage((short) 9, new Object[]{auxDevId});
                        } else {
                            updateId((int) devId);
                        }
                        break;

                    case 9: // SET_ID
                        int devId2 = info.getId();
                        if (answer.isError()) {
                            // On error the current id is kept, except that a negative one becomes
                            // 0.
                            if (devId2 < 0) {
                                devId2 = 0;
                            }
                        } else {
                            // The id is read from the sent command's first parameter rather than
                            // from the answer.
                            devId2 = cmd.getIntParam(0); //not from answer!!!
                        }

                        updateId(devId2);

                        break;

                    default:
                        handled = false;
            }

            if (handled) {
                // Only handled answers whose command context has "_init_" set to true add to the
                // init count.
                boolean initCmd = cmd.hasContext() && cmd.context().getBool("_init_", false);
                if (initCmd) {
                    init.addInit();
                }
            }
            
            return handled;
        }
    }      
    
    private void handleHwSetSerialSpeed(Command cmd, Command answer) {
        
        // The speed comes from the sent command because the answer's id is what selects the
        // outcome.
        int speed = cmd.getIntParam(0);
        switch (answer.getId()) {
            // Answer id 100 is logged as a confirmation; the new speed is set on the transport for
            // this connection and then command 1 is sent.
            case 100: {
                    try {
                        logger.info("Peer speed change confirmed on port " + getKey() + " to " + speed);
                        getDispatcher().getTransport().setProperty(getConnId(), "speed", speed);
                    } catch (ModuleException e) {
                        logger.log(Level.SEVERE, "", e);
                    }
                    
                    sendMessage((short) 1, /*no params*/ new Object[]{});
                }
                break;
                
            // Answer ids 200 and 201 are reported through logNotSupportedAnswer.
            case 200: 
            case 201: {
                    logNotSupportedAnswer(answer); 
                }
                break;
                
            case 301: {
                    logger.warning("Peer speed change rejected on port " + getKey() + " to " + speed
                            + ": unsupported");
                }
                break;
            
            // Any other answer id is logged as a rejection together with the error that
            // CommandDefs extracts from the answer.
            default: {
                    logger.warning("Peer speed change rejected on port " + getKey() + ": " + CommandDefs.getError(answer));
                } 
        }

    }
    
    protected void logNotSupportedAnswer(Command answer) {
        
        // Logs through Server.logEvent under the "device" category, naming the peer command's
        // operation and this device's type and id.
        Server.logEvent(logger, Level.SEVERE, "device", answer.getPeer().getOperation() + 
                " not supported on " + getType() + " #" + getId());
    }
    
    public boolean isBootloader() {
        if (switchingLand) {
            return false;
        }
        String type = getType();
        // True only for the types "Bootloader" and "Bootloaderv2".
        return !"[unknown]".equals(type) && ("Bootloader".equals(type) || "Bootloaderv2".equals(type));
    }
    

    public boolean isUserland() {
        if (switchingLand) {
            return false;
        }
        String type = getType();
        // True for any type other than "[unknown]", "Bootloader" and "Bootloaderv2"; with an
        // unknown type both this and isBootloader return false, so interested accepts only the ids
        // allowed in every mode.
        return !"[unknown]".equals(type) && !"Bootloader".equals(type) && !"Bootloaderv2".equals(type);
    }
    
}
