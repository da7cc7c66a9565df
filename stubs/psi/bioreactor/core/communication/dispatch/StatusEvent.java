// Stand-in for the host's psi.bioreactor.core.communication.dispatch.StatusEvent: a structural change
// (accessory added/removed, pump moved) that the client's device list broadcasts to its listeners.
package psi.bioreactor.core.communication.dispatch;

public class StatusEvent {

    public final Object source;
    public final String type;
    public final Object value;

    public StatusEvent(Object source, String type, Object value) {
        this.source = source;
        this.type = type;
        this.value = value;
    }
}
