// Stand-in for the host's psi.bioreactor.core.communication.dispatch.DispatcherBase: the transport's replies reach
// the listeners in order on one thread per dispatcher; a synchronous send waits (bounded) for its answer.
package psi.bioreactor.core.communication.dispatch;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.communication.transport.Transport;

public abstract class DispatcherBase<I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> implements Dispatcher<I, O> {

    public static final long SYNC_TIMEOUT_MS = 5000;

    private final Transport transport;
    private final List<MessageListener<I>> listeners = new CopyOnWriteArrayList<>();
    private final Map<Object, CompletableFuture<I>> waiting = new ConcurrentHashMap<>();
    private volatile Thread thread;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        thread = new Thread(r, "dispatcher");
        thread.setDaemon(true);
        return thread;
    });

    @SuppressWarnings("unchecked")
    protected DispatcherBase(Transport transport) {
        this.transport = transport;
        transport.setReceiver(m -> received((I) m));
    }

    @Override
    public Transport getTransport() {
        return transport;
    }

    /** The host's synchronous mode (firmware upload); here answers reach the listeners either way. */
    public void setAsync(boolean async) {
    }

    @Override
    public void addMessageListener(MessageListener<I> l) {
        listeners.add(l);
    }

    @Override
    public void removeMessageListener(MessageListener<I> l) {
        listeners.remove(l);
    }

    @Override
    public void send(O message) {
        transport.send(message);
    }

    @Override
    public I sendSync(O message) throws MessageException, InterruptedException {
        CompletableFuture<I> f = new CompletableFuture<>();
        waiting.put(message, f);
        try {
            transport.send(message);
            return f.get(SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new MessageException("No answer from " + transport.getKey());
        } catch (java.util.concurrent.ExecutionException e) {
            throw new MessageException(e.getCause());
        } finally {
            waiting.remove(message);
        }
    }

    /** A reply from the transport: handed to the listeners on the dispatcher's thread, then to a waiting sender. */
    protected void received(I in) {
        CompletableFuture<I> f = in.getPeer() == null ? null : waiting.remove(in.getPeer());
        if (f != null && Thread.currentThread() == thread)
            f.complete(in);
        executor.execute(() -> {
            for (MessageListener<I> l : listeners) {
                try {
                    if (l.interested(in))
                        l.receivedMessage(in);
                } catch (RuntimeException e) {
                    java.util.logging.Logger.getLogger(getClass().getName()).log(java.util.logging.Level.SEVERE, "listener", e);
                }
            }
            if (f != null)
                f.complete(in);
        });
    }

    /** Waits (bounded) until every reply received so far has been handed to the listeners. */
    public void flush() throws Exception {
        executor.submit(() -> { }).get(SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }
}
