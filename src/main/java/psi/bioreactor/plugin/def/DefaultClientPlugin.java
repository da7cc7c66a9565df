/*
 * Turns the device descriptions the client receives into client-side device objects, choosing the
 * class from the type string in DeviceInfo. Each type except the bootloaders is created only when
 * the server reports the license feature that type needs, so an unlicensed or unknown type yields
 * null. It also supplies editor panels for the same phase keys that DefaultPlugin turns into phase
 * objects, keeping the client's panels and the shared phase types in step.
 */
package psi.bioreactor.plugin.def;

import psi.bioreactor.client.Server;
import psi.bioreactor.client.gui.protocol.phases.PhaseTypePanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.client.plugin.ClientPlugin;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.plugin.def.client.bootloader.DeviceBootloader;
import psi.bioreactor.plugin.def.client.br.DevicePhotobioreactor041;
import psi.bioreactor.plugin.def.client.br.DevicePhotobioreactor25;
import psi.bioreactor.plugin.def.client.br.DevicePhotobioreactorND;
import psi.bioreactor.plugin.def.client.br.DeviceThermoregulator;
import psi.bioreactor.plugin.def.client.brlight.DeviceBrLight;
import psi.bioreactor.plugin.def.client.common.chemostat.PhConstantPhasePanel;
import psi.bioreactor.plugin.def.client.common.flm.FlrLightPhasePanel;
import psi.bioreactor.plugin.def.client.fluorpen.DeviceAOM;
import psi.bioreactor.plugin.def.client.fluorpen.DeviceFluorPen;
import psi.bioreactor.plugin.def.client.gasanalysern.DeviceGasAnalyserN;
import psi.bioreactor.plugin.def.client.gasanalysers.DeviceGasAnalyser;
import psi.bioreactor.plugin.def.client.gasmixer.DeviceGasMixer;
import psi.bioreactor.plugin.def.client.gasmixerp.DeviceGasMixerP;
import psi.bioreactor.plugin.def.client.lightpen.DeviceLightPen;
import psi.bioreactor.plugin.def.client.multicultivator.DeviceMultiCultivator;
import psi.bioreactor.plugin.def.client.multicultivator.DeviceMultiCultivatorOD;
import psi.bioreactor.plugin.def.client.ppump.DevicePeristalticPump;
import psi.bioreactor.plugin.def.client.probemaster.DeviceProbeMaster;

public class DefaultClientPlugin extends DefaultPlugin implements ClientPlugin {

    public DefaultClientPlugin() {
        // Registers with a fixed name and priority 0 through DefaultPlugin to AbstractPlugin;
        // DefaultServerPlugin passes the same priority.
        super("default-client-plugin", 0);
    }

    /**
     * Each call builds a new Device; it reads only the type string and the server's feature set,
     * and both are passed on to the chosen class together with the subsystem.
     */
    @Override
    public Device createDevice(DeviceInfo info, DeviceListSubSystem deviceListSys) {
        String type = info.getType();
        // Feature checks go through the Server object held by the subsystem, not a global, so the
        // answer depends on which subsystem is passed in.
        Server server = deviceListSys.getServer();
        Device dev = null;
        // A String switch throws NullPointerException on a null type, so DeviceInfo must always
        // carry a type.
        switch (type) {
            case "Photobioreactor-041":
                // pbr041 is a base plugin, but require a feature to be used
                if (server.hasFeature(Feature.PLUG_PBR_041)) {
                    dev = new DevicePhotobioreactor041(info, deviceListSys);
                }
                break;
            case "Photobioreactor-ND":
                // PLUG_PBR_ND
                // pbrnd is a base plugin, but require a feature to be used 
                if (server.hasFeature(Feature.PLUG_PBR_ND)) {
                    dev = new DevicePhotobioreactorND(info, deviceListSys);
                }
                break;
            // PMaster, BRLight, FluorPen, both PBR-25/100 strings, LightPen and TR-2025/TR-20SL
            // are all gated on PLUG_PBR_ND rather than on a feature of their own.
            case "PMaster":
                // pmaster is a base plugin, but require a feature to be used 
                if (server.hasFeature(Feature.PLUG_PBR_ND)) {
                    dev = new DeviceProbeMaster(info, deviceListSys);
                }
                break;
            case "BRLight":
                // brlight requires also PLUG_PBR_ND
                if (server.hasFeature(Feature.PLUG_PBR_ND)) {
                    dev = new DeviceBrLight(info, deviceListSys);
                }
                break;
            case "FluorPen":
                // fluorpen requires also PLUG_PBR_ND
                if (server.hasFeature(Feature.PLUG_PBR_ND)) {
                    dev = new DeviceFluorPen(info, deviceListSys);
                }
                break;
            // Both type strings build DevicePhotobioreactor25 here, whereas the server picks a
            // separate class for one of them.
            case "Photobioreactor-100":
            case "Photobioreactor-25":
                // PBR25 is a base plugin, but require a feature to be used 
                if (server.hasFeature(Feature.PLUG_PBR_ND)) {
                    dev = new DevicePhotobioreactor25(info, deviceListSys);
                }
                break;

            case "MultiCultivator":
                // PLUG_MULTICULTIVATOR
                if (server.hasFeature(Feature.PLUG_MULTICULTIVATOR)) {
                    dev = new DeviceMultiCultivator(info, deviceListSys);
                }
                break;
            case "MultiCultivator-OD":
                // PLUG_MULTICULTIVATOR
                if (server.hasFeature(Feature.PLUG_MULTICULTIVATOR)) {
                    dev = new DeviceMultiCultivatorOD(info, deviceListSys);
                }
                break;

            case "PeristalticPump":
                // PLUG_PERISTALTIC_PUMP
                if (server.hasFeature(Feature.PLUG_PERISTALTIC_PUMP))  {
                    dev = new DevicePeristalticPump(info, deviceListSys);
                }
                break;
            case "GasMixer":
                // PLUG_GAS_MIXER
                if (server.hasFeature(Feature.PLUG_GAS_MIXER)) {
                    dev = new DeviceGasMixer(info, deviceListSys);
                }
                break;
            case "GasMixer-P":
                // PLUG_GAS_MIXER
                if (server.hasFeature(Feature.PLUG_GAS_MIXER)) {
                    dev = new DeviceGasMixerP(info, deviceListSys);
                }
                break;
            // On the client, GasAnalyser is gated on PLUG_GAS_MIXER, while GasAnalyser-N uses
            // PLUG_GAS_ANALYSER.
            case "GasAnalyser":
                // PLUG_GAS_MIXER
                if (server.hasFeature(Feature.PLUG_GAS_MIXER)) {
                    dev = new DeviceGasAnalyser(info, deviceListSys);
                }
                break;
            case "GasAnalyser-N":
                // GASANALYSER_N
                if (server.hasFeature(Feature.PLUG_GAS_ANALYSER)) {
                    dev = new DeviceGasAnalyserN(info, deviceListSys);
                }
                break;
            case "AOM":
                // AOM
                if (server.hasFeature(Feature.PLUG_AOM)) {
                    dev = new DeviceAOM(info, deviceListSys);
                }
                break;

            // One thermoregulator class serves four type strings, but the feature depends on the
            // variant: Thermoregulator and TR-20BR need PLUG_PBR_041, while TR-2025 and TR-20SL
            // need PLUG_PBR_ND.
            case "Thermoregulator":
            case "TR-20BR":
                if (server.hasFeature(Feature.PLUG_PBR_041)) {
                    dev = new DeviceThermoregulator(info, deviceListSys);
                }
                break;
            case "TR-2025": 
            case "TR-20SL":
                if (server.hasFeature(Feature.PLUG_PBR_ND)) {
                    dev = new DeviceThermoregulator(info, deviceListSys);
                }
                break;

            case "LightPen":
                if (server.hasFeature(Feature.PLUG_PBR_ND)) {
                    dev = new DeviceLightPen(info, deviceListSys);
                }
                break;
            case "Bootloader":
            // Bootloaders skip the feature check, so they are created even when the server grants
            // no features at all.
            case "Bootloaderv2":
                // универсальный - всегда
                dev = new DeviceBootloader(info, deviceListSys);
                break;
        }
        // Null here means either an unknown type or a missing feature; callers cannot tell which
        // from the result.
        return dev;
    }

    /**
     * Returns null for every system name and device.
     */
    @Override
    public DeviceSubSystem createSubSystem(String systemName, Device device) {
        return null;
    }

    /**
     * Keys match DefaultPlugin.createPhaseType, so each phase built there has a panel: ft, qy and
     * ml all share FlrLightPhasePanel, and ph-cont uses PhConstantPhasePanel. Any other key gives
     * null, and a null key throws NullPointerException in the switch.
     */
    @Override
    public PhaseTypePanel<?> createPhaseTypePanel(String phaseKey) {
        switch (phaseKey) {
            case "ft":
                // fall through
            case "qy":
                // fall through
            case "ml":
                return new FlrLightPhasePanel();
            case "ph-cont":
                return new PhConstantPhasePanel();
            default:
                return null;
        }
    }
    
}
