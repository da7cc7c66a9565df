/*
 * Client subsystem under key "main-valve" that caches the valve interval reported by the device.
 * startup expects one init and sends get-interval. The master handler stores the value from an
 * "interval" reply and counts the init even when the reply is an error, in which case the previous
 * value is kept.
 */
package psi.bioreactor.plugin.def.client.fluorpen;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;

public class MainValveSubSystem extends DeviceSubSystem {

    public static final String KEY = "main-valve";

    /**
     * Stays 1 until an "interval" reply without error arrives.
     */
    private int valveInterval = 1;

    public MainValveSubSystem(Device device) {
        super(KEY, device);
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {

            @Override
            public void handlePacket(Object connId, String op, ParBase par, boolean isError) throws Exception {
                switch (op) {
                    case "interval":
                        if (!isError) {
                            valveInterval = par.getInt();
                        }
                        // Counted whether or not the reply failed, so an error reply still
                        // satisfies the single init registered in startup.
                        init.addInit();
                        break;
                    default:
                        //do nothing
                }
            }
        };

        setMasterHandler(handler);
    }

    @Override
    public String getName() {
        return "Main valve";
    }

    @Override
    public void startup() throws ModuleException {
        // Registers the one expected init before sending the request whose reply produces it.
        init.addMinInits(1);
        sendPacketC("get-interval");
        super.startup();
    }

    @Override
    protected void registerAccessories() {
    }

    @Override
    public ControlPanel[] createControlDeckPanels() {
        return new ControlPanel[] {
            new MainValveControlPanel(this)
        };
    }

    int getInterval() {
        return valveInterval;
    }
}
