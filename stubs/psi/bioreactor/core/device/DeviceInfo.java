// Stand-in for the host's psi.bioreactor.core.device.DeviceInfo: the identity of a connected device.
package psi.bioreactor.core.device;

public class DeviceInfo {

    public String name;
    private String type = "[unknown]";
    private final Object connId;
    private int id = -1;

    public DeviceInfo(Object connId) {
        this.connId = connId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getConnId() {
        return connId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
