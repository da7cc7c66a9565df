/*
 * Drives a firmware upload to the TR unit through numbered firmware commands on a CommandDevice,
 * sending "fw-progress" packets to the connection. upload asks which firmware runs (command 1180),
 * switches to the bootloader if needed, erases memory, streams the file as 256-byte pages of eight
 * 32-byte blocks each committed with a checksum, and signals completion. finish runs after upload:
 * it restores link speed, restarts userland when upload recorded a start state, and always returns
 * the dispatcher to async mode. The two calls share stateMask and error.
 */
package psi.bioreactor.plugin.def.server.live.firmware;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandUnsupportedException;
import psi.bioreactor.plugin.def.server.live.CommandDevice;

public class CommandTrFwUploader extends CommandFwUploader {

	private final static Logger logger = Logger.getLogger(CommandTrFwUploader.class.getName());

	public CommandTrFwUploader(Object connId, String effectiveFwId, boolean keepSettings, CommandDevice dev) {
		super(connId, effectiveFwId, keepSettings, dev);
	}

	@Override
	protected void sendPing() throws MessageException, CommandUnsupportedException, InterruptedException {
		// TR hello
		device.sendFwCommand((short) 1180);
	}

	@Override
	public void upload(Path source) throws Exception {
		// Cleared so that finish only acts on flags and errors from this run.
		this.stateMask = 0;
		this.error = null;
		String oldTrWho = null, trWho = null;
		try {
			// TR hello
			Command answer = device.sendFwCommand((short) 1180);
			oldTrWho = answer.getStringParam(0);
			trWho = oldTrWho;
			if (!CommandDevice.isBootloaderType(oldTrWho)) {
				logger.info(device.getKey() + ": switching TR to bootloader");
				//
				// go into bootloader
				//
				device.sendFwCommand((short) 1183);
				device.sendPacket(connId, "fw-progress", 1, "Runnig TR Bootloader...");
				if (!waitFwRun("TR Bootloader", 1, 5)) {
					throw new Exception("TR Bootloader not started");
				}
				device.sendPacket(connId, "fw-progress", 5, "TR Bootloader up");
				// Tells finish that the unit has to be brought back to userland.
				stateMask |= MASK_WAS_USERLAND;

				answer = device.sendFwCommand((short) 1180);
				trWho = answer.getStringParam(0);
				if (!CommandDevice.isBootloaderType(trWho)) {
					// device did not switch into bootloader
					throw new Exception("TR not in bootloader after RUN");
				}
			} else {
				// Set even when already in the bootloader, so finish still runs userland
				// afterwards.
				stateMask |= MASK_WAS_BOOT;
			}

			increaseSpeed();

			//
			// erase memory and upload flash pages
			//
			logger.info(device.getKey() + ": erasing memory");
			device.sendFwCommand((short) 1185);
			device.sendPacket(connId, "fw-progress", 10, "Erase memory");

			final int PAGE_SIZE = 256;
			final int TR_BLOCK_SIZE = 32;
			try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(source.toFile()))) {
				BasicFileAttributes attr = Files.readAttributes(source, BasicFileAttributes.class);
				long fileSize = attr.size();
				logger.info(device.getKey() + ": FW file size " + fileSize + "B");

				long processed = 0;
				int pageIdx = 0;
				// Rounds up to whole pages, e.g. a 1000-byte file gives (1000+255)/256 = 4 pages.
				int pageCount = (int) (fileSize + PAGE_SIZE - 1) / PAGE_SIZE;
				byte[] block = new byte[TR_BLOCK_SIZE];
				while (device.isFwUploadRunning() && processed < fileSize) {
					byte crc = 0;
					// Ranges over 0..79, so the reported value, offset by 10, stays between 10 and
					// 89.
					int progress = (int) (processed * 80 / fileSize);
					for (int i = 0; i < PAGE_SIZE / TR_BLOCK_SIZE; ++i) {
						int loaded = 0;
						// Zeroing pads a short final block, e.g. the last page of a 1000-byte file
						// holds 232 file bytes, and the remaining 24 are sent as zeros.
						Arrays.fill(block, (byte) 0);
						// A single read may return fewer bytes, so this loops until the block is
						// full or the stream ends.
						for (; loaded < TR_BLOCK_SIZE; ) {
							int size = stream.read(block, loaded, TR_BLOCK_SIZE - loaded);
							if (size < 0) break;
							loaded += size;
						}
						if (logger.isLoggable(Level.FINE)) {
							logger.fine(device.getKey() + ": writing page " + pageIdx);
						}
						ByteBuffer bb = ByteBuffer.wrap(block).order(ByteOrder.BIG_ENDIAN);
						long[] data = new long[TR_BLOCK_SIZE / 4];
						for (int j = 0; j < data.length; ++j) {
							// Masked so each big-endian 32-bit word stays unsigned in the long.
							data[j] = bb.getInt(4 * j) & 0xFFFFFFFFl;
						}
						// The block goes out with its offset inside the page, i * 32, from 0 to
						// 224.
						for (int k = 0; k < TR_BLOCK_SIZE; ++k) {
							crc += (block[k] & 0xFF);
						}
						// load block
						device.sendFwCommand((short) 1187, i * TR_BLOCK_SIZE, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7]);
						processed += loaded;
					}
					// The checksum is the byte sum of all 256 page bytes plus the page index,
					// negated modulo 256, so sum plus checksum is zero mod 256; e.g. a sum of 0x30
					// gives 0xD0.
					crc += pageIdx;
					crc = (byte) ((-crc) & 255);
					// program page
					device.sendFwCommand((short) 1188, pageIdx, crc);
					device.sendPacket(connId, "fw-progress", 10 + progress, "Uploading page " + pageIdx + "/" + pageCount);
					++pageIdx;
				}
			} catch (FileNotFoundException ex) {
				// Rethrown with only the file name in the message.
				throw new FileNotFoundException("The file " + source.getFileName() + " does not exist");
			} catch (IOException ex) {
				throw new IOException("Error reading " + source.getFileName() + ": " + ex.getMessage());
			}
			// The page loop also exits when the upload is stopped, which is reported here as a
			// cancellation.
			if (!device.isFwUploadRunning()) {
				throw new CancellationException("Cancelled by user");
			}

			//
			// Send complete
			//
			logger.info(device.getKey() + ": sending program completed");
			device.sendFwCommand((short) 1181);
		} catch (CancellationException e) {
			// Each branch records a message in error, which finish keeps and which blocks the
			// settings restore.
			error = e.getMessage();
			throw e;
		} catch (MessageException e) {
			error = "Communication error: " + e.getMessage();
			throw e;
		} catch (InterruptedException e) {
			error = "Interrupted";
			throw e;
		} catch (Exception e) {
			error = e.getMessage();
			throw e;
		}
	}

	@Override
	public void finish() throws Exception {
		try {
			restoreSpeed();

			//
			// go to userland
			//
			if ((stateMask & (MASK_WAS_USERLAND | MASK_WAS_BOOT)) != 0) {
				if (device.isFwUploadRunning()) {
					device.sendPacket(connId, "fw-progress", 93, "TR Upload finished");
				}
				logger.info(device.getKey() + ": running userland");
				device.sendFwCommand((short) 1184);
				device.sendPacket(connId, "fw-progress", 95, "Running TR Userland...");
				if (!waitFwRun("TR Userland", 95, 99)) {
					throw new Exception("TR Userland not started");
				}
				device.sendPacket(connId, "fw-progress", 99, "TR Userland up");
				// dummy command for triggering device who command
				device.sendFwCommand((short) 1180);
				// dummy ping for start of uart dispatcher and LRC checking
				device.sendFwCommand((short) 1080);
			}
		} catch (Exception e) {
			// Keeps the first error from upload rather than overwriting it.
			if (error == null) error = e.getMessage();
			throw e;
		} finally {
			logger.info(device.getKey() + ": dispatcher to async");
			// In finally, so async mode returns on every path, including failures.
			device.setHwAsync(true);

			// Settings are restored only after a clean run that ended in userland.
			if (keepSettings && device.isUserland() && error == null) {
				device.restoreHwBackup("Thermoregulator");
			}
		}
	}

	/**
	 * Claims replies whose id is one of the TR firmware commands 1180–1185, 1187 or 1188, and
	 * returns false for any other id.
	 */
	public static boolean handleHwAnswer(Object idObj, DeviceOutgoingMessage out, DeviceIncomingMessage in) {
		short id = ((Number) idObj).shortValue();
		boolean handled = true;
		switch (id) {
			case 1180:
			case 1181:
			case 1182:
			case 1183:
			case 1184:
			case 1185:
			case 1187:
			case 1188:
				break;
			default:
				handled = false;
		}
		return handled;
	}
}
