// Stand-in for the host's psi.bioreactor.server.firmware.FwDevice: the latest firmware known for one firmware id.
package psi.bioreactor.server.firmware;

public class FwDevice {

    private final String fwVersion;

    public FwDevice(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getFwVersion() {
        return fwVersion;
    }
}
