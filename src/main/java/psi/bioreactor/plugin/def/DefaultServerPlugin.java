/*
 * Serves as the server's entry point for the "command" protocol, chaining three steps:
 * createDispatcher picks a protocol for a connection from configuration, createStub wraps a
 * command dispatcher in a CommandDeviceStub, and createDevice reads the stub's DeviceInfo to build
 * a server-side device. Each step returns null when its input is outside what it handles, and
 * createDevice rejects stubs whose dispatcher is not "command", so only the chain through this
 * class's own dispatcher yields devices. Device types are gated on license features checked
 * through the static Server.hasFeature. Subsystems, transports and preconfigured devices are all
 * left as null.
 */
package psi.bioreactor.plugin.def;

import java.net.InetSocketAddress;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.core.watchdog.IWatchDog;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandClientDispatcher;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.plugin.def.server.bootloader.DeviceBootloader;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor041;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor100;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactor25;
import psi.bioreactor.plugin.def.server.br.DevicePhotobioreactorND;
import psi.bioreactor.plugin.def.server.br.DeviceThermoregulator;
import psi.bioreactor.plugin.def.server.brlight.DeviceBrLight;
import psi.bioreactor.plugin.def.server.fluorpen.DeviceAOM;
import psi.bioreactor.plugin.def.server.fluorpen.DeviceFluorPen;
import psi.bioreactor.plugin.def.server.gasanalysern.DeviceGasAnalyserN;
import psi.bioreactor.plugin.def.server.gasanalysers.DeviceGasAnalyser;
import psi.bioreactor.plugin.def.server.gasmixer.DeviceGasMixer;
import psi.bioreactor.plugin.def.server.gasmixerp.DeviceGasMixerP;
import psi.bioreactor.plugin.def.server.lightpen.DeviceLightPen;
import psi.bioreactor.plugin.def.server.live.CommandDeviceStub;
import psi.bioreactor.plugin.def.server.multicultivator.DeviceMultiCultivator;
import psi.bioreactor.plugin.def.server.multicultivator.DeviceMultiCultivatorOD;
import psi.bioreactor.plugin.def.server.ppump.DevicePeristalticPump;
import psi.bioreactor.plugin.def.server.probemaster.DeviceProbeMaster;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceListSubSystem;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.server.live.DeviceSubSystem;
import psi.bioreactor.server.plugin.ServerPlugin;

public class DefaultServerPlugin extends DefaultPlugin implements ServerPlugin {
    
    public DefaultServerPlugin() {
        // Same priority 0 as DefaultClientPlugin, with a server-side name.
        super("default-server-plugin", 0);
    }

    /**
     * Only connections identified by a String or an InetSocketAddress are considered; for them the
     * configured protocol decides whether a CommandClientDispatcher is built, and every other case
     * returns null.
     */
    @Override
    public Dispatcher<? extends DeviceIncomingMessage, ? extends DeviceOutgoingMessage> createDispatcher(Transport transport) {
        CommandClientDispatcher dispatcher = null;

        Object connId = transport.getConnId();
        // instanceof is false for null, so a transport without a connection id also falls through
        // to a null dispatcher.
        if ((connId instanceof String) || (connId instanceof InetSocketAddress)) {
            String connIdStr = connId.toString();
            ConfigSession cfg = ConfigSession.getInstance();
            connIdStr = Utilities.shortConnId(connIdStr);
            // Colons in the shortened id become dots before it is placed in the property key; for
            // example a shortened id a:b becomes a.b.
            connIdStr = connIdStr.replace(':', '.');
            // With that example the key read is stub.[a.b].protocol, and a connection with no such
            // property defaults to "command".
            String protocol = cfg.getProperty("stub.[" + connIdStr + "].protocol", "command");
            
            // "command" is the only handled value; any other configured protocol leaves the
            // dispatcher null.
            switch (protocol) {
                case "command":
                    IWatchDog watchDog;
                    // The dispatcher is given the server's global watchdog, taken at creation
                    // time.
                    watchDog = psi.bioreactor.server.Server.getWatchDog();
                    dispatcher = new CommandClientDispatcher(transport, watchDog);
                    break;
            }
        }
        return dispatcher;
    }

    /**
     * Relies on the dispatcher reporting "command" to know its type arguments are Command,
     * Command; other protocols give null.
     */
    @Override
    public <I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> DeviceStub<I, O> createStub(Dispatcher<I, O> disp) {
        @SuppressWarnings("UnusedAssignment")
        DeviceStub<I, O> stub = null;
        String protocol = disp.getProtocol();
        switch (protocol) {
            case "command":
                // Java won't cast Dispatcher<I, O> to Dispatcher<Command, Command> directly, so
                // the cast goes through the raw type; it is unchecked and depends on the protocol
                // check above.
                Dispatcher<Command, Command> cmdDisp = (Dispatcher<Command, Command>) (Dispatcher) disp;
                stub = (DeviceStub<I, O>) new CommandDeviceStub(cmdDisp);
                return stub;
        }
        return null;
    }

    @Override
    public <I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> Device<I, O> createDevice(DeviceStub<I, O> stub, DeviceListSubSystem deviceListSys) throws CommandException, MessageException {
        // The protocol test keeps stubs from other plugins' dispatchers out of this factory before
        // their info is read.
        if (!"command".equals(stub.getDispatcher().getProtocol()))
            return null;

        Device<?,?> dev = null;
        DeviceInfo info = stub.getInfo();
        String type = info.getType();
        // Mirrors the client's type mapping; a type not listed, or a missing feature, leaves dev
        // null and null is returned.
        switch (type) {
            case "Photobioreactor-041":
                // pbr041 is a base plugin, but require a feature to be used
                if (Server.hasFeature(Feature.PLUG_PBR_041)) {
                    dev = new DevicePhotobioreactor041(info, deviceListSys);
                }
                break;
            case "Photobioreactor-ND":
                // PLUG_PBR_ND
                // pbrnd is a base plugin, but require a feature to be used 
                if (Server.hasFeature(Feature.PLUG_PBR_ND)) {
                    dev = new DevicePhotobioreactorND(info, deviceListSys);
                }
                break;
            case "PMaster":
                // pmaster is a base plugin, but require a feature to be used 
                if (Server.hasFeature(Feature.PLUG_PBR_ND)) {
                    dev = new DeviceProbeMaster(info, deviceListSys);
                }
                break;
            case "BRLight":
                // brlight requires also PLUG_PBR_ND
                if (Server.hasFeature(Feature.PLUG_PBR_ND)) {
                    dev = new DeviceBrLight(info, deviceListSys);
                }
                break;
            case "FluorPen":
                // fluorpen requires also PLUG_PBR_ND
                if (Server.hasFeature(Feature.PLUG_PBR_ND)) {
                    dev = new DeviceFluorPen(info, deviceListSys);
                }
                break;
            case "Photobioreactor-100":
            case "Photobioreactor-25":
                // PBR25 is a base plugin, but require a feature to be used 
                if (Server.hasFeature(Feature.PLUG_PBR_ND)) {
                    // Both strings reach this branch, and the type is compared with
                    // DevicePhotobioreactor100.TYPE to choose that class; otherwise
                    // DevicePhotobioreactor25 is built.
                    dev = DevicePhotobioreactor100.TYPE.equals(info.getType()) ? new DevicePhotobioreactor100(info, deviceListSys) : new DevicePhotobioreactor25(info, deviceListSys);
                }
                break;

            case "MultiCultivator":
                // PLUG_MULTICULTIVATOR
                if (Server.hasFeature(Feature.PLUG_MULTICULTIVATOR)) {
                    dev = new DeviceMultiCultivator(info, deviceListSys);
                }
                break;
            case "MultiCultivator-OD":
                // PLUG_MULTICULTIVATOR
                if (Server.hasFeature(Feature.PLUG_MULTICULTIVATOR)) {
                    dev = new DeviceMultiCultivatorOD(info, deviceListSys);
                }
                break;

            case "PeristalticPump":
                // PLUG_PERISTALTIC_PUMP
                if (Server.hasFeature(Feature.PLUG_PERISTALTIC_PUMP))  {
                    dev = new DevicePeristalticPump(info, deviceListSys);
                }
                break;
            case "GasMixer":
                // PLUG_GAS_MIXER
                if (Server.hasFeature(Feature.PLUG_GAS_MIXER)) {
                    dev = new DeviceGasMixer(info, deviceListSys);
                }
                break;
            case "GasMixer-P":
                // PLUG_GAS_MIXER
                if (Server.hasFeature(Feature.PLUG_GAS_MIXER)) {
                    dev = new DeviceGasMixerP(info, deviceListSys);
                }
                break;
            // On the server, both gas analyser types use PLUG_GAS_ANALYSER.
            case "GasAnalyser":
                // PLUG_GAS_ANALYSER
                if (Server.hasFeature(Feature.PLUG_GAS_ANALYSER)) {
                    dev = new DeviceGasAnalyser(info, deviceListSys);
                }
                break;
            case "GasAnalyser-N":
                // PLUG_GAS_ANALYSER
                if (Server.hasFeature(Feature.PLUG_GAS_ANALYSER)) {
                    dev = new DeviceGasAnalyserN(info, deviceListSys);
                }
                break;
            case "AOM":
                // AOM
                if (Server.hasFeature(Feature.PLUG_AOM)) {
                    dev = new DeviceAOM(info, deviceListSys);
                }
                break;

            // As on the client, the required feature depends on the thermoregulator variant even
            // though one class is used for all four.
            case "Thermoregulator":
            case "TR-20BR":
                if (Server.hasFeature(Feature.PLUG_PBR_041)) {
                    dev = new DeviceThermoregulator(info, deviceListSys);
                }
                break;
            case "TR-2025":
            case "TR-20SL":
                if (Server.hasFeature(Feature.PLUG_PBR_ND)) {
                    dev = new DeviceThermoregulator(info, deviceListSys);
                }
                break;

            case "LightPen":
                if (Server.hasFeature(Feature.PLUG_PBR_ND)) {
                    dev = new DeviceLightPen(info, deviceListSys);
                }
                break;
            case "Bootloader":
            // Created without any feature check.
            case "Bootloaderv2":
                // универсальный - всегда
                dev = new DeviceBootloader(info, deviceListSys);
                break;
        }
        // The wildcard device is cast to the caller's type parameters; this is unchecked, and a
        // null dev passes through as null.
        @SuppressWarnings({"UnusedAssignment", "cast"})
        Device<I, O> retDev = (Device<I, O>) dev;
        return retDev;
    }

    /**
     * Returns null for every name and device; createTransport and configuredDevices below likewise
     * return null for any input.
     */
    @Override
    public DeviceSubSystem createSubSystem(String systemName, Device<?,?> device) {
        return null;
    }

    @Override
    public Transport createTransport(Object connId) {
        return null;
    }

    @Override
    public Object[] configuredDevices(ConfigSession cfg) {
        return null;
    }
}
