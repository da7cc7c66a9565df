/*
 * Models a controller that answered in bootloader mode and uses the shared command protocol but
 * has no subsystems. createFwInfos registers one "Device" firmware entry, then sendInitCommands
 * sends commands 27 and 29. The answer to 29 goes through handleHwAnswer into handleHwGetHwConfig,
 * which stores the reported hw config. initialized() combines the reported fw id with that hw
 * config to settle the final fw id and its variants, and getMaxSpeed picks the line speed from
 * that id.
 */
package psi.bioreactor.plugin.def.server.bootloader;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.device.FwInfo;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.live.CommandDevice;
import psi.bioreactor.server.live.DeviceListSubSystem;

/**
 * This class represents a bootloader device. Bootloader is not used during normal operation. Once a bootloader is
 * detected, the user should be able to perform such actions as rewrite firmware.
 */
public class DeviceBootloader extends CommandDevice {

    @SuppressWarnings("unused")
    private static final Logger logger = Logger.getLogger(DeviceBootloader.class.getName());


    public static final String TYPE = "Bootloader";
    public static final String TYPE_V2 = "Bootloaderv2";

    /**
     * Device mode represented by a hwConfig constant.
     */
    private String hwConfig;


    // -----------------------------------------------------------------------------------------------------------------


    public DeviceBootloader(DeviceInfo info, DeviceListSubSystem provider) throws CommandException, MessageException {
        super(info, provider);
    }


    // =================================================================================================================
    // Initialization methods

    @Override
    protected void createFwInfos() {
        // @formatter:off
        addFwInfo("Device", "0.0.0.0", "0.0.0.0", null);
        // @formatter:on
        super.createFwInfos();
    }

    /**
     * Only the answer to 29 is handled in this class; it fills hwConfig, which initialized()
     * reads.
     */
    @Override
    protected void sendInitCommands() throws ModuleException {
        // request fw version
        sendInitCommand((short) 27, new Object[0]);

        // request current mode
        sendInitCommand((short) 29, new Object[0]);
    }

    /**
     * Maps the reported board id to a fw id and variant list. For example, "BR_25_R" keeps its id
     * and gets the seven BR_25_ variants, while "MC1000" is renamed "MC1000_P". setFwId at the end
     * runs in every branch.
     */
    @Override
    protected void initialized() {
        // Relies on the "Device" entry added by createFwInfos.
        FwInfo fwInf = fwInfoMap.get("Device");
        String fwId = fwInf.getFwId();
        // A null fw id gets a default only when hwConfig is also null and getId() is 0; otherwise
        // it stays null.
        if (null == fwId) {
            // this must be an older version of bootloader
            if ((null == hwConfig) && (0 == getId())) {
                // heuristics: this bootloader alone returns null as hwConfig, while others return proper message
                fwInf.setFwId("TR_20BR");
                fwInf.setVariants(new String[]{"TR_20BR", "TR_2025", "TR_20SL"});
            }
        }
        else {
            if (fwId.startsWith("BR_041_")) {
                fwInf.setVariants(new String[]{"BR_041_W", "BR_041_R", "BR_041_B", "BR_041_WR", "BR_041_WB", "BR_041_RB"});
            }
            else if (fwId.startsWith("BR_25_")) {
                fwInf.setVariants(
                        new String[]{"BR_25_W", "BR_25_R", "BR_25_B", "BR_25_WR", "BR_25_WB", "BR_25_WIR", "BR_25_RB"});
            }
            else if (fwId.equals("MC1000_OD8")) {
                // actual Board ID is MC1000_OD8, but the intention is to use it with P-boards
                fwInf.setFwId("MC1000_OD8_P");
                fwInf.setVariants(new String[]{"MC1000_OD8_P", "MC1000_OD8_P_c", "MC1000_OD8_P_cd"});
            }
            else if (fwId.equals("MC1000")) {
                fwInf.setFwId("MC1000_P");
                fwInf.setVariants(new String[]{"MC1000_P"});
            }
            else if (fwId.equals("PP500")) {
                fwInf.setVariants(new String[]{"PP500"});
            }
            else if (fwId.equals("GSM150")) {
                fwInf.setVariants(new String[]{"GSM150"});
            }
            else if (fwId.equals("GAS150")) {
                fwInf.setVariants(new String[]{"GAS150"});
            }
            else {
                /*
                 * Otherwise fall back to the reported hw config.
                 */
                if ((null != hwConfig) && hwConfig.startsWith("BR_041_")) {
                    // An unrecognised fw id such as "XYZ" with hwConfig "BR_041_R" becomes
                    // "BR_041_R" with the six BR_041_ variants; any other unknown id keeps its id
                    // and its existing variants.
                    fwInf.setFwId(hwConfig);
                    fwInf.setVariants(new String[]{"BR_041_W", "BR_041_R", "BR_041_B", "BR_041_WR", "BR_041_WB", "BR_041_RB"});
                }
            }
        }
        // Publishes the possibly rewritten id, which getMaxSpeed reads back through getFwId.
        setFwId("Device", fwInf.getFwId());
    }

    /**
     * super.initSubSystems() is not called here.
     */
    @Override
    protected void initSubSystems() {
        // none
    }

    @Override
    protected boolean handleHwAnswer(Object idObj, Command cmd, Command answer) {
        // The id can arrive as any Number and is narrowed to short for the switch. Ids in the
        // first group are consumed without action and still reported as handled.
        short id = ((Number)idObj).shortValue();
        boolean handled = true;
        switch (id) {

            case 19:
            case 999:
            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1100:
                // ignore
                break;


            case 29:
                handleHwGetHwConfig(answer);
                break;

            // For any other id, CommandDevice's return value decides whether it counts as handled.
            default:
                handled = super.handleHwAnswer(idObj, cmd, answer);
                break;
        }
        return handled;
    }


    /**
     * Stores the hw config reported by the device.
     */
    protected void handleHwGetHwConfig(Command answer) {
        // Once the device is ready, later hw config answers are ignored, so the stored value stays
        // fixed.
        if (isReady()) {
            return;
        }
        // An error answer leaves hwConfig unchanged, possibly null, which initialized() checks
        // for.
        if (!answer.isError()) {
            hwConfig = answer.getStringParam(0);
            setProperty("hw-config", hwConfig);
        }
    }

    public String getHwConfig() {
        return hwConfig;
    }

    // =================================================================================================================

    @Override
    public int getMaxSpeed() {
        // A null id gives 9600. "PP500" and the three TR_20 ids give 19200. Any other id, such as
        // "BR_041_W", gives 115200.
        String fwId = getFwId("Device");
        if (null == fwId) {
            return 9600;
        }
        else {
            switch (fwId) {
                case "PP500":
                    return 19200;
                case "TR_20BR":
                case "TR_2025":
                case "TR_20SL":
                    return 19200;
                default:
                    // this bootloaders always talk at 115200
                    return 115200;
            }
        }
    }


    /**
     * Updates the local info first, then broadcasts the name with sendPacketToAll, then stores it
     * through the config session.
     */
    @Override
    protected void sendSetName(String name) {
        getInfo().name = name;
        sendPacketToAll("name", new Object[]{name});
        ConfigSession cfg = ConfigSession.getInstance();
        cfg.setDeviceProperty(this, "name", name);
    }
}
