// Stand-in for the host's psi.bioreactor.core.communication.transport.Transport: one physical connection (serial port,
// TCP socket) with per-connection properties; it carries messages to the device and hands the device's replies on.
package psi.bioreactor.core.communication.transport;

import java.util.function.Consumer;

import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.module.ModuleException;

public interface Transport {

    Object getConnId();

    String getName();

    String getKey();

    void setProperty(Object connId, String key, Object value) throws ModuleException;

    Object getProperty(Object connId, String key);

    DataProcessor getProcessor(String key);

    /** Sends a message to the device. */
    void send(Object message);

    /** Where the device's replies (answers and events) go. */
    void setReceiver(Consumer<Object> receiver);
}
