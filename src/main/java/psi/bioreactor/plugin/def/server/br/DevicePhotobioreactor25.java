/*
 * Specializes DevicePhotobioreactor041 for the Photobioreactor-25 type by overriding createFwInfos
 * and extending initSubSystems. Its firmware table has a "Device" entry for the seven BR_25_
 * variants and a "Thermoregulator" entry limited to TR_2025.
 */
package psi.bioreactor.plugin.def.server.br;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.br.level.LevelSubSystem;
import psi.bioreactor.server.live.DeviceListSubSystem;

public class DevicePhotobioreactor25 extends DevicePhotobioreactor041 {

    public static final String TYPE = "Photobioreactor-25";


    public DevicePhotobioreactor25(DeviceInfo info, DeviceListSubSystem provider) throws CommandException, MessageException {
        super(info, provider);
    }


    // =================================================================================================================
    // Initialization methods

    @Override
    protected void createFwInfos() {
        // @formatter:off
        addFwInfo("Device", "1.0.1.0", null, new String[]{"BR_25_W", "BR_25_R", "BR_25_B", "BR_25_WR", "BR_25_WB", "BR_25_WIR", "BR_25_RB"});
        // super.createFwInfos() is not called, so this override registers only these two entries.
        addFwInfo("Thermoregulator", "3.0.0.8", "3.0.0.0", new String[]{"TR_2025"});
        // @formatter:on
    }

    @Override
    protected void initSubSystems() {
        // The parent's subsystems are created first, then the LevelSubSystem is appended.
        super.initSubSystems();
        addSubSystem(new LevelSubSystem(this));
    }
}
