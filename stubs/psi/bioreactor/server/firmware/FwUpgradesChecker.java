// Stand-in for the host's psi.bioreactor.server.firmware.FwUpgradesChecker: the firmware repository, a folder
// (config "fw.folder", default "firmwares") of "<fwId>-<version>.bin" files.
package psi.bioreactor.server.firmware;

import java.io.File;
import java.nio.file.Path;

import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.FwInfo;

public class FwUpgradesChecker {

    private static File folder() {
        return new File(ConfigSession.getInstance().getProperty("fw.folder", "firmwares"));
    }

    /** The latest version of every firmware id in the folder. */
    public FwDevices check() {
        FwDevices found = new FwDevices();
        File[] files = folder().listFiles();
        for (File f : files == null ? new File[0] : files) {
            String n = f.getName();
            int dash = n.lastIndexOf('-');
            if (dash > 0 && n.endsWith(".bin") && n.substring(dash + 1, n.length() - 4).matches("[0-9.]+")) {
                String id = n.substring(0, dash), v = n.substring(dash + 1, n.length() - 4);
                FwDevice old = found.getById(id);
                if (old == null || FwInfo.compare(v, old.getFwVersion()) > 0)
                    found.put(id, v);
            }
        }
        return found;
    }

    public String latestVersion(String fwId) {
        FwDevice d = check().getById(fwId);
        return d == null ? null : d.getFwVersion();
    }

    /** The file of the latest version of that firmware id (one that does not exist if there is none). */
    public Path prepareFwFile(String fwId) {
        String v = latestVersion(fwId);
        return new File(folder(), fwId + "-" + (v == null ? "none" : v) + ".bin").toPath();
    }
}
