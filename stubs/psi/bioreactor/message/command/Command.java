// Stand-in for the host's psi.bioreactor.message.command.Command: one numbered command, answer or event of the
// "command" protocol. An answer knows its request (peer); answer ids 200-399 are errors (100 is ok).
package psi.bioreactor.message.command;

import java.util.Arrays;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.scripting.PropertyMap;

public class Command implements DeviceIncomingMessage, DeviceOutgoingMessage {

    private static int nextSequence;

    private final Short id;
    private final Object[] params;
    private final int sequence;
    private Command peer;
    private Object connId, clientConnId;
    private boolean saveResult, reply;
    private PropertyMap context;

    public Command(int id) {
        this(id, new Object[0]);
    }

    public Command(int id, Object... params) {
        this.id = (short) id;
        this.params = params == null ? new Object[0] : params;
        synchronized (Command.class) {
            sequence = nextSequence++;
        }
    }

    /** The answer with that id and parameters to a request. */
    public static Command answer(Command request, int id, Object... params) {
        Command a = reply(id, params);
        a.peer = request;
        a.connId = request.connId;
        return a;
    }

    /** An answer without a request: an event or a synthetic answer. */
    public static Command reply(int id, Object... params) {
        Command a = new Command(id, params);
        a.reply = true;
        return a;
    }

    @Override
    public Short getId() {
        return id;
    }

    @Override
    public Command getPeer() {
        return peer;
    }

    @Override
    public boolean isError() {
        return reply && id >= 200 && id < 400;
    }

    public String getError() {
        return isError() ? CommandDefs.getError(this) : null;
    }

    public Object getParam(int index) {
        return index < params.length ? params[index] : null;
    }

    @Override
    public String getStringParam(int index) {
        Object p = getParam(index);
        return p == null ? null : p.toString();
    }

    @Override
    public int getIntParam(int index) {
        return (int) getLongParam(index);
    }

    public long getLongParam(int index) {
        Object p = getParam(index);
        if (p instanceof Boolean)
            return ((Boolean) p) ? 1 : 0;
        return p instanceof Number ? ((Number) p).longValue() : (long) Double.parseDouble(String.valueOf(p).trim());
    }

    @Override
    public double getDoubleParam(int index) {
        Object p = getParam(index);
        if (p instanceof Boolean)
            return ((Boolean) p) ? 1 : 0;
        return p instanceof Number ? ((Number) p).doubleValue() : Double.parseDouble(String.valueOf(p).trim());
    }

    @Override
    public boolean getBoolParam(int index) {
        Object p = getParam(index);
        return p instanceof Boolean ? (Boolean) p : getDoubleParam(index) != 0;
    }

    public Object[] params() {
        return params;
    }

    public String getOperation() {
        return CommandDefs.name(id, !reply) + Arrays.deepToString(params);
    }

    public int getSequence() {
        return peer != null ? peer.sequence : sequence;
    }

    public Object getConnId() {
        return connId;
    }

    public void setConnId(Object connId) {
        this.connId = connId;
    }

    public Object getClientConnId() {
        return clientConnId;
    }

    public void setClientConnId(Object clientConnId) {
        this.clientConnId = clientConnId;
    }

    public boolean isSaveResult() {
        return saveResult;
    }

    public void setSaveResult(boolean saveResult) {
        this.saveResult = saveResult;
    }

    public boolean hasContext() {
        return context != null;
    }

    @Override
    public synchronized PropertyMap context() {
        if (context == null)
            context = new PropertyMap();
        return context;
    }

    @Override
    public String toString() {
        return getOperation();
    }
}
