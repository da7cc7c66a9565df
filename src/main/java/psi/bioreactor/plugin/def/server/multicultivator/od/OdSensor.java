/*
 * Models one optical density sensor of a multi-cultivator vessel, created by the per-vessel
 * subsystem with a wavelength and channel. It names and colours itself from that wavelength and
 * the vessel position. Each action sends a measurement request, and each device answer supplies
 * the flash, background and OD values.
 */
package psi.bioreactor.plugin.def.server.multicultivator.od;

import java.awt.Color;
import java.util.regex.Pattern;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.utils.WaveLength;
import psi.bioreactor.plugin.def.server.common.od.OdSensorCommon;
import psi.bioreactor.plugin.def.server.multicultivator.DeviceMultiCultivatorOD;

public class OdSensor extends OdSensorCommon<OdSensorsSubSystem> {

    private static float LOW_WL = 400.0f;
    private static float HIGH_WL = 740.0f;

    /**
     * Vessel numbers are shown 1-based, e.g. wave 680 on vesselId 0 gives "OD 680 #1".
     */
    private static String createLabel(int odWave, int vesselId) {
        return "OD " + odWave + " #" + (vesselId + 1);
    }

    private static Color createColor(int odWave, int vesselId, int vesselsCount) {
        // Vessels are spread evenly across 400 to 740 nm, then shifted by (odWave - 680) / 5, e.g.
        // vessel 2 of 9 at 720 nm gives 400 + 340 * 0.25 + 8 = 493.
        final float wl =
                LOW_WL + (HIGH_WL - LOW_WL) * (vesselId / (vesselsCount - 1.0f)) + (odWave - 680.0f) / 5.0f;
        return WaveLength.wvColor(wl, 1.0f);
    }

    public OdSensor(OdSensorsSubSystem sys, int odWave, int channel, short cmdId) {
        super(sys, odWave, channel, cmdId, createLabel(odWave, sys.vesselId),
                createColor(odWave, sys.vesselId, sys.getVesselsCount()));
        readSuspendPattern();
    }

    @Override
    public Boolean doAction(int upTimeSec) {
        int vesselId = getSubSystem().vesselId;
        DeviceMultiCultivatorOD dev = (DeviceMultiCultivatorOD) getDevice();
        // With the extra commands, 1094 is sent only when uptime has passed the device-wide
        // odMeasureTimeSec, so sensors of all vessels share one send per second; 1095 then
        // addresses this vessel and channel.
        if (dev.hasExtraOdCommands) {
            if (dev.odMeasureTimeSec < upTimeSec) {
                sendIgnoredCommand((short) 1094, repeats);
                dev.odMeasureTimeSec = upTimeSec;
            }
            sendActionCommand((short) 1095, vesselId, getChannel());
        } else {
            sendActionCommand(cmdId, vesselId, getChannel(), repeats);
        }
        return null;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int timeTenths) {
        // Answer parameters arrive in the order flash reading, background reading, then OD.
        this.flash = answer.getIntParam(0);
        this.bg = answer.getIntParam(1);
        double od = answer.getDoubleParam(2);
        setValue(od);
        return true;
    }

    protected Pattern getDefaultSuspendPattern() {
        return AccessoryBase.buildPattern("mc-airpump", "airpump");
    }
}
