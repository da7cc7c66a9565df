// Stand-in for the host's psi.bioreactor.server.live.firmware.FwUploader: one way of uploading firmware to a target.
package psi.bioreactor.server.live.firmware;

import java.io.IOException;
import java.nio.file.Path;

public interface FwUploader {

    Path initialize() throws IOException;

    void upload(Path source) throws Exception;

    void finish() throws Exception;

    boolean needReplaceDevice();
}
