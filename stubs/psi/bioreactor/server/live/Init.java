// Stand-in for the host's initialisation counter of a stub, device or sub-system: reset(n) expects n answers, each
// init command sent expects one more, addInit() counts one; the owner is told once when all have come.
package psi.bioreactor.server.live;

import psi.bioreactor.core.communication.message.IDeviceMessage;

public class Init {

    static final String OWNER = "_init_owner_";

    private final Runnable onReady;
    private int expected, done;

    public Init(Runnable onReady) {
        this.onReady = onReady;
    }

    public void reset(int count) {
        synchronized (this) {
            expected = count;
            done = 0;
        }
    }

    synchronized void add() {
        expected++;
    }

    public void addInit() {
        synchronized (this) {
            if (++done != expected)
                return;
        }
        if (onReady != null)
            onReady.run();
    }

    public synchronized boolean isReady() {
        return done >= expected;
    }

    /** Marks a message as an init message of this counter. */
    void mark(IDeviceMessage msg) {
        add();
        msg.context().put("_init_", true);
        msg.context().put(OWNER, this);
    }

    /** Counts the answer to an init message once, on the counter that sent it. */
    static void answered(IDeviceMessage request) {
        Object owner = request == null ? null : request.context().remove(OWNER);
        if (owner instanceof Init)
            ((Init) owner).addInit();
    }
}
