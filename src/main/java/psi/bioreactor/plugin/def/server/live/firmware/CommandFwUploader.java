/*
 * Uploads a firmware image to a CommandDevice in a fixed call order. initialize prepares the file
 * and switches the device dispatcher to synchronous mode. upload moves a userland device into its
 * bootloader, raises the serial speed, erases memory where needed and streams the file in 256-byte
 * pages. finish starts userland again, restores the speed and turns async dispatch back on. The
 * three calls share state through stateMask, origSpeed and error, report progress to the client as
 * "fw-progress" packets, and set replaceDevice to tell the caller whether the device object must
 * be swapped.
 */
package psi.bioreactor.plugin.def.server.live.firmware;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.command.CommandUnsupportedException;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.server.firmware.FwUpgradesChecker;
import psi.bioreactor.server.live.firmware.FwUploader;

/**
 * Multi-step firmware uploader that switches speed to max and back
 * to original of the device.
 */
public class CommandFwUploader implements FwUploader {

    private static final Logger logger = Logger.getLogger(CommandFwUploader.class.getName());
    
    protected static final int SPEED_REVERT_TIME_MS = 2100;
    
    /**
     * Bit flags OR-ed into stateMask: MASK_SPEED is set when the speed command was accepted,
     * MASK_WAS_USERLAND when upload moved the device from userland to the bootloader, and
     * MASK_WAS_BOOT when the device was already in the bootloader.
     */
    protected static final int MASK_SPEED = 1;
    protected static final int MASK_WAS_USERLAND = 2;
    protected static final int MASK_WAS_BOOT = 4;
    
    protected CommandDevice device;
    protected boolean replaceDevice;
    protected boolean keepSettings;
    protected Object connId;
    protected String effectiveFwId;
    /**
     * Holds the first failure message; finish keeps an existing value and restores the hardware
     * backup only while this stays null.
     */
    protected String error;
    protected int stateMask = 0;

    /**
     * Speed read by increaseSpeed before raising it, so that restoreSpeed can send it back.
     */
    private int origSpeed;

            
    public CommandFwUploader(Object connId, String effectiveId, boolean keepSettings, 
            CommandDevice dev) {
        this.connId = connId;
        effectiveFwId = effectiveId;
        this.keepSettings = keepSettings;
        device = dev;
    }

    public boolean providesDevice() {
        return true;
    }

    
    @Override
    public boolean needReplaceDevice() {
        return replaceDevice;
    }

    /**
     * Command 1 serves as the liveness probe; a MessageException here means the firmware has not
     * answered yet.
     */
    protected void sendPing() throws MessageException, CommandUnsupportedException, InterruptedException {
        device.sendFwCommand((short) 1);
    }

    /**
     * Waits one second, resets the transport to 9600 and pings up to 40 times, 250 ms apart. That
     * gives roughly ten seconds of retries. It returns true only if a ping got an answer.
     */
    protected final boolean waitFwRun(String what, int progressStart, int progressEnd) throws CommandUnsupportedException, InterruptedException {
        final int MAX_RETRY = 2 * 20;
        final int INIT_DELAY_MS = 1000;
        
        int initRetry = MAX_RETRY;
        int retry = MAX_RETRY;
        
        Thread.sleep(INIT_DELAY_MS);
        
        // reset the transport to the default speed
        try {
            // A ModuleException is ignored, so pinging goes on at whatever speed the transport
            // already has.
            device.getTransport().setProperty(null, "speed", 9600);
        } catch (ModuleException e) {
        }

        do {
            try {
                sendPing();

                // -1 marks success; running out of retries leaves 0, so the return value can tell
                // the two apart.
                retry = -1;
            } catch (MessageException e) {
                retry--;
                Thread.sleep(250);
                // Maps retries used onto the given range. With range 1..5, the first failure gives
                // 1 + 4*1/40 = 1 in integer math, and the fortieth failure gives 5.
                int clientProgress = progressStart + (progressEnd - progressStart)
                        * (MAX_RETRY - retry) / MAX_RETRY;
                String msg = "Waiting for " + what + " response... " + (MAX_RETRY - retry) + "/" + MAX_RETRY;
                device.sendPacket(connId, "fw-progress", clientProgress, msg);
            }
        } while (retry > 0);

        return (retry == -1);
    }
    
    
    @Override
    public void upload (Path source) throws Exception {
        
        // Clears the results of any earlier run before starting.
        stateMask = 0;
        error = null;
        replaceDevice = false;

        try {
            // From userland, command 3 starts the bootloader. MASK_WAS_USERLAND is set only after
            // the bootloader answers. Command 0 follows, after which the device type must be a
            // bootloader type.
            if (device.isUserland()) {
                logger.info(device.getKey() + ": switching to bootloader");
                device.sendFwCommand((short) 3);

                device.sendPacket(connId, "fw-progress", 1, "Runnig Bootloader...");

                if (!waitFwRun("Bootloader", 1, 5)) {
                    throw new Exception("Bootloader not started");
                }
                device.sendPacket(connId, "fw-progress", 5, "Bootloader up");

                stateMask |= MASK_WAS_USERLAND;

                device.sendFwCommand((short) 0);
                if (!CommandDevice.isBootloaderType(device.getType())) {
                    throw new Exception("Not in bootloader after RUN");
                }
            } else {
                stateMask |= MASK_WAS_BOOT;
            }

            // Raised only after the device is confirmed to be in the bootloader, because waitFwRun
            // resets the transport to 9600.
            increaseSpeed();
            
            // Only the "Bootloader" type gets the explicit erase command 1000.
            if ("Bootloader".equals(device.getType())) {
                logger.info(device.getKey() + ": erasing memory");
                device.sendFwCommand((short) 1000);
                device.sendPacket(connId, "fw-progress", 10, "Erase memory");
            }

            final int PAGE_SIZE = 256; 
            
            try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(source.toFile()))) {

                BasicFileAttributes attr;
                attr = Files.readAttributes(source, BasicFileAttributes.class);
                long fileSize = attr.size();
                logger.info(device.getKey() + ": FW file size " + fileSize + "B");

                long processed = 0;
                int pageIdx = 0;
                // Rounds up to whole pages: a 1000-byte file gives (1000 + 255) / 256 = 4 pages.
                int pageCount = (int) (fileSize + PAGE_SIZE - 1) / PAGE_SIZE;
                byte[] page = new byte[PAGE_SIZE];
                // Ends when the user cancels or all bytes are sent. An empty file breaks out at
                // once, before the progress division by fileSize.
                while (device.isFwUploadRunning()) 
                {
                    if (processed >= fileSize) {
                        break;
                    }
                    // Upload covers 80 points of the bar after the initial 10. For example, 512 of
                    // 1000 bytes gives 80*512/1000 = 40, reported as 50.
                    int progress = (int) ((80 * processed) / fileSize); //80% for upload

                    // Zero-filling pads the last, shorter page with zeros.
                    Arrays.fill(page, (byte) 0);
                    int loaded = 0;
                    // read may return fewer bytes than asked, so it loops until the page is full
                    // or the stream ends.
                    while (loaded < PAGE_SIZE) {
                        int size = stream.read(page, loaded, PAGE_SIZE - loaded);
                        if (size < 0) {
                            break;
                        }
                        loaded += size;
                    }
                    
                    // Page-write command by bootloader type: 1002 for "Bootloader", 1100 for
                    // "Bootloaderv2", otherwise 0.
                    short writePageCmd = 0;
                    if ("Bootloader".equals(device.getType())) {
                        writePageCmd = 1002;
                    } else if ("Bootloaderv2".equals(device.getType())) {
                        writePageCmd = 1100;
                    }
                    
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(device.getKey() + ": writing page " + pageIdx);
                    }
                    device.sendFwCommand(writePageCmd, pageIdx, page);
                    device.sendPacket(connId, "fw-progress", 10 + progress, "Uploading page " + pageIdx + "/" + pageCount);
                    
                    // Advances by the bytes actually read, so a short final page ends the loop on
                    // the next check.
                    processed += loaded;
                    pageIdx++;
                }
            } catch (FileNotFoundException e) {
                throw new FileNotFoundException("The file " + source.getFileName() + " does not exist");
            } catch (IOException e) {
                throw new IOException("Error reading " + source.getFileName() + ": " + e.getMessage());
            }

            // Tells a stop by the user apart from a completed loop.
            if (!device.isFwUploadRunning()) {
                throw new CancellationException("Cancelled by user");
            }

            logger.info(device.getKey() + ": sending program completed");
            // Command 1003 marks the end of the program data.
            device.sendFwCommand((short) 1003);
            
        } catch (CancellationException e) {
            error = e.getMessage();
            
            throw e;
        } catch (MessageException e) {
            error = "Communication error: " + e.getMessage();

            throw e;
        } catch (InterruptedException e) {
            error = "Interrupted";

            throw e;
        }
    }

    /**
     * Raises the speed only when the current speed is below the maximum, sending command 20 with
     * the speed and 21. If the command is unsupported, MASK_SPEED stays clear, so no progress
     * packet is sent and restoreSpeed does nothing.
     */
    protected void increaseSpeed() throws MessageException, InterruptedException {
        
        origSpeed = device.getCurrentSpeed();
        int maxSpeed = device.getMaxSpeed();
        
        if (origSpeed < maxSpeed) {
            logger.info(device.getKey() + ": setting speed to " + maxSpeed);
            try {
                device.sendFwCommand((short) 20, maxSpeed, 21);
                stateMask |= MASK_SPEED;
            } catch (CommandUnsupportedException e) {
                logger.warning(device.getKey() + ": set serial speed unsupported");
            }
            if ((stateMask & MASK_SPEED) != 0) {
                device.sendPacket(connId, "fw-progress", 7, "Set speed " + maxSpeed);
            }
        }
    }


    @Override
    public Path initialize() throws IOException {

        FwUpgradesChecker checker = device.getServer().getServerSubSystem().getFwUpgradeChecker();
        Path source = checker.prepareFwFile(effectiveFwId);

        logger.info(device.getKey() + ": firmware file ready " +  effectiveFwId);

        if (!source.toFile().exists()) {
            throw new IOException("The firmware file does not exist: " + source.getFileName());
        }

        logger.info(device.getKey() + ": dispatcher to sync");
        device.setHwAsync(false);

        if (keepSettings && device.isUserland()) {
            device.createHwBackup();
        }
        
        return source;
    }

    
    @Override
    public void finish() throws Exception {
        
        try {
            // Skipped when upload never set a WAS bit, which happens when it failed before
            // reaching the bootloader.
            if ((stateMask & (MASK_WAS_USERLAND | MASK_WAS_BOOT)) != 0) {

                if (device.isFwUploadRunning()) {
                    device.sendPacket(connId, "fw-progress", 93, "Upload finished");
                }
                logger.info(device.getKey() + ": running userland");
                device.sendFwCommand((short) 1004);
                
                device.sendPacket(connId, "fw-progress", 95, "Running Userland...");
                
                if (!waitFwRun("Userland", 95, 99)) {
                    throw new Exception("Userland not started");
                }
                device.sendPacket(connId, "fw-progress", 99, "Userland up"); 
                
                device.sendFwCommand((short) 0);
                
                // A device that started in the bootloader and now runs userland needs a new device
                // object. Otherwise commands 27, 4, 11 and 28 are sent, and any that are
                // unsupported are skipped.
                if (device.isUserland() && (stateMask & MASK_WAS_BOOT) != 0) {
                    replaceDevice = true; 
                } else {
                    for (short cmdId : new short[]{27, 4, 11, 28}) {
                        try {
                            device.sendFwCommand(cmdId);
                        } catch (CommandUnsupportedException e) {
                            //ignore
                        }
                    }
                }

                restoreSpeed();
            }
            
        } catch (Exception e) {
            // Keeps the first failure message over later ones.
            if (error == null) {
                error = e.getMessage();
            }
            // If the failure leaves in the bootloader a device that started in userland, the
            // caller must swap in a bootloader device.
            if (device.isBootloader() && (stateMask & MASK_WAS_USERLAND) != 0) {
                replaceDevice = true; // fail on upload userland -- replace device to bootloader
            }
            throw e;
            
        } finally {
            // Runs on success and failure alike, so async dispatch is turned back on even after an
            // exception.
            logger.info(device.getKey() + ": dispatcher to async");
            device.setHwAsync(true);

            if (keepSettings && device.isUserland() && error == null) {
                device.restoreHwBackup("Device");
            }
        }
    }

    /**
     * Acts only if increaseSpeed raised the speed and the current speed differs from the stored
     * one. An unsupported command is only logged, and the progress packet is still sent.
     */
    protected void restoreSpeed() throws MessageException, InterruptedException {
        
        //revert to original speed
        if ((stateMask & MASK_SPEED) != 0) {
            int curSpeed = device.getCurrentSpeed();
            if (origSpeed != curSpeed) {
                logger.info(device.getKey() + ": setting speed to " + origSpeed);
                try {
                    device.sendFwCommand((short) 20, origSpeed, 21);
                } catch (CommandUnsupportedException e) {
                    //ignore
                    logger.warning(device.getKey() + ": set serial speed unsupported");
                }
                device.sendPacket(connId, "fw-progress", 92, "Set speed " + origSpeed); 
            }
        }
    }
}
