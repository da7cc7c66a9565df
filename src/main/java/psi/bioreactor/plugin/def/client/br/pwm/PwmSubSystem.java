package psi.bioreactor.plugin.def.client.br.pwm;

import java.util.logging.Logger;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.core.br.pwm.PwmRegBase;

/**
 * Sub-system wrapping a pwm regulator.
 * 
 * Once initialized, the sub-system can switch between two (mutually exclusive)
 * uses of pwm, set by the {@link #type} parameter:<br>
 * <ul>
 * <li>A pwm stirrer.</li>
 * <li>A pwm pump.</li>
 * </ul>
 * Regardless of what is going, only one pwm is used, so only one is registered.
 * 
 */
public class PwmSubSystem extends DeviceSubSystem {
    /* LOGGER */
    // -------
    private static final Logger logger = Logger.getLogger(PwmSubSystem.class.getName());

    // ======================================================
    // Constants
    // ======================================================

    /** The singleton sub-system key (=TYPE) */
    public static final String KEY = "pwm";

    // ======================================================
    // Private variables
    // ======================================================

    /** PWM Type. */
    private int type;

    /** Stirrer PWM. */
    private PwmReg stirrer;

    /** Pump PWM. */
    private PwmReg pump;

    // ======================================================
    // Api methods
    // ======================================================

    /**
     * Constructor.
     * 
     * @param pwmType the PWM type
     * @param device associated device
     */
    public PwmSubSystem(int pwmType, Device device) {
        // Both regulators are built up front; only the one selected by type is registered as an
        // accessory at any time.
        super(KEY, device);

        pump = new PwmReg("pump", this, "PWM pump");
        stirrer = new PwmReg("stirrer", this, "Stirrer");

        // Specific handler for pwm packets from the master.
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
                switch (op) {
                    case "settings":
                        // type must be set before addInit, so that init completion never sees an
                        // unset type.
                        type = par.getInt();
                        init.addInit();
                        break;

                    case "pwm-type":
                        // Read the old regulator before type changes, because getCurrent follows
                        // type.
                        PwmReg oldPwm = getCurrent();
                        removeAccessory(connId, oldPwm);
                        type = par.getInt();
                        // Stored in the device properties so the chosen accessory is kept with the
                        // device.
                        getDevice().getProperties().put("pwm-accessory", type);
                        DeviceListSubSystem devListSys = getServer().getDeviceListSys();
                        StatusEvent evt = new StatusEvent(oldPwm, "accessory", "remove");
                        // The remove event goes out before the new regulator is added, so
                        // listeners see remove, then add.
                        devListSys.notifyChanged(evt);
                        PwmReg newPwm = getCurrent();
                        addAccessory(connId, newPwm);
                        evt = new StatusEvent(newPwm, "accessory", "add");
                        devListSys.notifyChanged(evt);
                        break;
                }
            }
        };
        setMasterHandler(handler);
    }

    @Override
    public void startup() throws ModuleException {
        // The single settings reply to get-settings supplies this one required init and sets type.
        init.addMinInits(1);
        sendPacketC("get-settings");

        super.startup();
    }

    /**
     * @return the currently active PwmReg based on {@link #type}.
     */
    private PwmReg getCurrent() {
        // Throws for any type other than STIRRER_TYPE or PUMP_TYPE, including the field's default
        // before settings arrive.
        if (type == PwmRegBase.STIRRER_TYPE)
            return stirrer;
        else if (type == PwmRegBase.PUMP_TYPE)
            return pump;

        throw new IllegalArgumentException("Invalid PWM mode: " + type);
    }

    @Override
    protected void registerAccessories() {
        // Only the active regulator is registered, which requires type to already be valid.
        addAccessory(getCurrent());
    }

    @Override
    public String getName() {
        return "Pwm";
    }

    @Override
    public ControlPanel[] createControlDeckPanels() {
        return new ControlPanel[] {new PwmControlPanel(this)};
    }

    // ======================================================
    // Getters/Setters
    // ======================================================

    /**
     * @return the PWM type.
     */
    int getPwmType() {
        return type;
    }
}
