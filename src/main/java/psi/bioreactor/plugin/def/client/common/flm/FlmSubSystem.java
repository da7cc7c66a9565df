/*
 * Client side of the fluorescence-measuring subsystem. Startup registers one pending init and asks
 * the device for its settings. The master handler parses the "settings" reply into measuring
 * lights and, per measuring light, their saturation lights, then completes that init.
 * registerAccessories then publishes those objects and their derived accessories. It relies on the
 * settings having been parsed first, because it reads only the two maps filled by handleSettings.
 */
package psi.bioreactor.plugin.def.client.common.flm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.core.common.flm.SaturationLightBase;

public class FlmSubSystem extends DeviceSubSystem {

    private static final Logger logger = Logger.getLogger(FlmSubSystem.class.getName());

    public static final String KEY = "flm";

    /**
     * Keyed by measuring-light name.
     */
    private Map<String, MeasuringLight> mesLights;
    /**
     * Outer key is the measuring-light name the saturation lights belong to; inner key is the
     * saturation-light name.
     */
    private Map<String, Map<String, SaturationLight>> satLights;

    // minimal period between QY measuring in seconds
    private int minQyMeasuringPeriodSec = 1;

    public FlmSubSystem(Device device) {
        super(KEY, device);
        mesLights = new HashMap<>(2);
        satLights = new HashMap<>(2);
        // "settings" is parsed first and then counted as an init, matching the addMinInits(1) in
        // startup. "acc-changed" goes to handleAccChanged. Any other operation is ignored.
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase o, boolean isError) throws Exception {
                switch (op) {
                    case "settings":
                        handleSettings(o);
                        init.addInit();
                        break;
                    case "acc-changed":
                        handleAccChanged(o);
                        break;
                }
            }

        };
        setMasterHandler(handler);
    }

    protected void handleSettings(ParBase o) throws IOException {
        // The period is optional; when absent, the default of 1 second is kept.
        ParBase minQyObj = o.get("minQyPeriodSec");
        if (minQyObj != null) {
            minQyMeasuringPeriodSec = minQyObj.getInt();
        }
        // Measuring lights are parsed before saturation lights because each saturation light is
        // bound to its measuring light's base looked up from mesLights. A repeated light name
        // replaces the earlier entry.
        ParBase lightsObj = o.get("measuring-lights");
        for (String lightName : lightsObj.getKeys()) {
            ParBase lObj = lightsObj.get(lightName);
            MeasuringLight ml = new MeasuringLight(lightName, this);
            ml.deserialize(lObj);
            mesLights.put(lightName, ml);
        }
        ParBase satLightsObj = o.get("saturation-lights");
        for (String mesKey : satLightsObj.getKeys()) {
            ParBase satMesMapObj = satLightsObj.get(mesKey);
            // Each key under "saturation-lights" must name a measuring light parsed above;
            // otherwise ml is null and ml.getBase() below throws.
            MeasuringLight ml = mesLights.get(mesKey);
            Map<String, SaturationLight> satMap = new HashMap<>();
            satLights.put(mesKey, satMap);
            for (String lightName : satMesMapObj.getKeys()) {
                SaturationLight sl = new SaturationLight(lightName, ml.getBase(), this);
                sl.deserialize(satMesMapObj.get(lightName));
                satMap.put(lightName, sl);
            }
        }
    }

    @Override
    public void startup() throws ModuleException {
        // The pending init is registered before the request is sent, so the addInit from the reply
        // always has a count to satisfy.
        init.addMinInits(1);
        sendPacketC("get-settings");
        super.startup();
    }

    @Override
    protected void registerAccessories() {
        // All saturation lights are registered before any measuring light and its Ft, Fm and Qy
        // accessories.
        for (Map<String, SaturationLight> satMap : satLights.values()) {
            for (SaturationLight sl : satMap.values()) {
                addAccessory(sl);
            }
        }
        for (MeasuringLight ml : mesLights.values()) {
            addAccessory(ml);
            // Every measuring light needs an entry in satLights, or the get below returns null.
            // Its saturation-light bases are collected and handed to its base.
            List<SaturationLightBase> satLightsBase = new ArrayList<>();
            for (SaturationLight sl : satLights.get(ml.getLightName()).values()) {
                satLightsBase.add(sl.getBase());
            }
            ml.getBase().setSatLights(satLightsBase);
            addAccessory(ml.getFt());
            addAccessory(ml.getFm());
            addAccessory(ml.getQy());
            // Raw-signal accessories are added only when the server records raws and the user has
            // the developer role. That adds two per measuring light from Ft (-fl, -bg) and four
            // from Qy (ft and fm, each with fl and bg).
            if (getServer().isRecordingRaws() && getServer().hasAccess(Role.DEVELOPER)) {
                addAccessory(new FlrMeasureRaw(ml.getFt(), "-fl"));
                addAccessory(new FlrMeasureRaw(ml.getFt(), "-bg"));
                addAccessory(new FlrMeasureRaw(ml.getQy(), "-ft-fl"));
                addAccessory(new FlrMeasureRaw(ml.getQy(), "-ft-bg"));
                addAccessory(new FlrMeasureRaw(ml.getQy(), "-fm-fl"));
                addAccessory(new FlrMeasureRaw(ml.getQy(), "-fm-bg"));
            }
        }
    }

    @Override
    public String getName() {
        return "Fuorescence measuring";
    }

    public int getMinQyMeasuringPeriodSec() {
        return minQyMeasuringPeriodSec;
    }

    @Override
    public String checkProtoCorrect(Protocol proto) {
        return null;
    }

    @Override
    public ControlPanel[] createControlDeckPanels() {
        return null;
    }

    /**
     * Returns null for a name with no saturation entry.
     */
    Map<String, SaturationLight> getSatLights(String lightName) {
        return satLights.get(lightName);
    }

}
