/*
 * Keeps the main valve interval in sync between the device and its clients. At startup it asks the
 * device for the interval with command 1070 and caches the answer. Clients read the cached value
 * with "get-interval". A "set-interval" request is forwarded to the device as command 1071, and
 * the cache changes only after the device answers. A successful set is then broadcast to all
 * clients, while an error goes back only to the client that asked.
 */
package psi.bioreactor.plugin.def.server.fluorpen;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

/**
 * Subsystem for reading and setting the main valve interval
 */
public class MainValveSubSystem extends DeviceSubSystem
{

    public static final String KEY = "main-valve";

    /**
     * Holds the cached interval. It starts at 1 and stays there until a successful 1070 answer
     * arrives.
     */
    private int valveInterval = 1;

    public MainValveSubSystem(Device<?, ?> device)
    {
        super(KEY, device);
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler()
        {
            @Override
            public void handlePacket(Object connId, String op, ParBase o, boolean isError)
            {
                // Any op other than these two is ignored without a reply.
                switch (op)
                {
                    case "get-interval":
                        // Replies from the cache, without a round trip to the device.
                        sendPacket(connId, "interval", valveInterval);
                        break;
                    case "set-interval":
                        int newInterval = o.getInt();
                        // The client's connection id goes with the command, so an error answer can
                        // be routed back to that client.
                        sendClientCommand(connId, (short) 1071, new Object[]
                        {
                            newInterval
                        });
                        break;
                }
            }
        };
        this.setMasterHandler(handler);

    }

    @Override
    public void startup()
    {
        // The init state is reset with 1 before the single init command 1070 is sent, and addInit
        // is called after it.
        init.reset(1);
        sendInitCommand((short) 1070, new Object[0]);
        init.addInit();
    }

    @Override
    public void initAnswerHandlers()
    {
        addAnswerHandler((short) 1070, new AnswerHandler<Command>()
        {
            @Override
            public void handle(Command answer)
            {
                boolean isError = answer.isError();
                // On an error the previous cached value is kept.
                if (!isError) valveInterval = answer.getIntParam(0);
            }
        });
        addAnswerHandler((short) 1071, new AnswerHandler<Command>()
        {
            @Override
            public void handle(Command answer)
            {
                // The new interval is read from the peer, which is the 1071 request that was sent,
                // not from the answer.
                Command cmd = answer.getPeer();
                boolean isError = answer.isError();
                if (!isError)
                {
                    valveInterval = cmd.getIntParam(0);
                    sendPacketToAll("interval", valveInterval);
                }
                else if (cmd.getClientConnId() != null)
                {
                    sendPacket(cmd.getClientConnId(), "#interval", CommandDefs.getError(answer));
                }
            }
        });

    }

    @Override
    protected void registerAccessories()
    {
    }

}
