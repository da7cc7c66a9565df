// Stand-in for the host's transports: a simulated serial port (name "sim", connId a String such as "sim-1") or a
// simulated TCP connection (name "tcp", connId an InetSocketAddress on 127.0.0.1), with a SimInstrument at its end.
package psi.bioreactor.sim;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDataProcessor;

public class SimTransport implements Transport {

    private final String name;
    private final Object connId;
    private final SimInstrument instrument;
    private final Map<String, Object> props = new ConcurrentHashMap<>();
    private final CommandDataProcessor processor = new CommandDataProcessor();
    private volatile Consumer<Object> receiver;

    /** A serial port at 9600 baud. */
    public SimTransport(String connId, SimInstrument instrument) {
        this("sim", connId, instrument);
        props.put("default-speed", 9600);
        props.put("speed", 9600);
    }

    /** A TCP connection (Lantronix). */
    public SimTransport(InetSocketAddress address, SimInstrument instrument) {
        this("tcp", address, instrument);
    }

    private SimTransport(String name, Object connId, SimInstrument instrument) {
        this.name = name;
        this.connId = connId;
        this.instrument = instrument;
        instrument.attach(m -> {
            m.setConnId(connId);
            if (receiver != null)
                receiver.accept(m);
        });
    }

    @Override
    public Object getConnId() {
        return connId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getKey() {
        return name + "://" + Utilities.shortConnId(connId.toString());
    }

    @Override
    public void setProperty(Object connId, String key, Object value) {
        props.put(key, value);
    }

    @Override
    public Object getProperty(Object connId, String key) {
        return props.get(key);
    }

    @Override
    public DataProcessor getProcessor(String key) {
        return processor;
    }

    @Override
    public void send(Object message) {
        instrument.receive((Command) message);
    }

    @Override
    public void setReceiver(Consumer<Object> receiver) {
        this.receiver = receiver;
    }
}
