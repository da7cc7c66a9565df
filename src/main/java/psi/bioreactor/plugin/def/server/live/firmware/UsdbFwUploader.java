/*
 * Uploads a firmware image to a USDB device by running an external script chosen by operating
 * system. initialize checks that a fixed firmware file exists and returns its path. upload runs
 * the script in its directory with the device's host address as argument. Each line the script
 * prints is forwarded to the client as an "fw-progress" packet.
 */
package psi.bioreactor.plugin.def.server.live.firmware;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

import psi.bioreactor.server.ProcessRunner;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.firmware.FwUploader;

public class UsdbFwUploader implements FwUploader {
	private static final Logger logger = Logger.getLogger(UsdbFwUploader.class.getName());

	/**
	 * Set once per JVM by the static block below from os.name: Windows gets a batch script, other
	 * systems a shell script, each in a directory relative to the process working directory.
	 */
	private static String FW_UPLOAD_PATH, FW_UPLOAD_SCRIPT;
	private static final String FW_UPLOAD_FILE = "/srv/tftp/imagez.bin";
	static {
		String operatingSystem = System.getProperty("os.name");
		if (operatingSystem.startsWith("Windows")) {
			FW_UPLOAD_PATH = "..\\..\\usdb-dos";
			FW_UPLOAD_SCRIPT = "upload_fw_dummy.bat";
		} else {
			FW_UPLOAD_PATH = "../firmwares/usdb";
			FW_UPLOAD_SCRIPT = "./upload_fw.sh";
		}
	}

	private Device<?, ?> device;
	/**
	 * Connection the progress packets are addressed to; the script's target address comes from
	 * device.getConnId() instead.
	 */
	protected Object connId;

	public UsdbFwUploader(Object connId, Device<?, ?> device) {
		this.connId = connId;
		this.device = device;
	}

	public boolean providesDevice() {
		return false;
	}

	@Override
	public boolean needReplaceDevice() {
		return false;
	}

	@Override
	public Path initialize() throws IOException {
		//
		// check existence of firmware file
		//
		Path source = Paths.get(FW_UPLOAD_FILE);
		File file = source.toFile();
		// Only existence is checked, and the error message carries just the file name, not the
		// full path.
		if (!file.exists()) {
			throw new IOException("The firmware file does not exist: " + source.getFileName());
		}
		return source;
	}

	@Override
	public void upload(Path source) throws Exception {
		//
		// upload firmware file to usdb
		//
		ProcessRunner runner = new ProcessRunner(true).currentDir(FW_UPLOAD_PATH);
		// Reset before each run, so lines printed before the first progress marker report 0.
		progress = 0;
		runner.setOutputListener(new ProcessRunner.OutputListener() {
			@Override
			public void output(String line) {
				// A line like "__#42" sets progress to 42; an unparsable number keeps the previous
				// value. Marker lines are forwarded with null text, while every other line keeps
				// its text, so each output line yields one packet.
				if (line.startsWith("__#")) {
					try {
						progress = Integer.parseInt(line.substring(3));
					} catch (NumberFormatException e) {
					}
					line = null;
				}
				device.sendPacket(connId, "fw-progress", progress, line);
			}
		});
		try {
			// The cast requires the device's connection id to be an InetSocketAddress;
			// getHostString returns the host as given, without a reverse lookup.
			String ipAddress = ((InetSocketAddress) device.getConnId()).getHostString();
			logger.info("USDB upload to " + ipAddress);
			int ret = runner.run(FW_UPLOAD_SCRIPT, ipAddress);
			// A nonzero exit code becomes an exception, so it goes through the catch below and
			// gets the script output logged.
			if (ret != 0) {
				String err = "USDB upload failed: ret=" + ret;
				throw new Exception(err);
			}
			logger.info("USDB upload finished");
		} catch (Exception e) {
			// The runner's output is logged with the error before the original exception is
			// rethrown.
			String out = runner.output();
			logger.severe("Exception running USDB upload: " + e + "\n" + out);
			throw e;
		}
	}

	@Override
	public void finish() {
	}

	private int progress;
}
