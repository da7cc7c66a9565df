/*
 * Builds actinic light accessories from the device's "settings" reply and registers them,
 * optionally together with a sum accessory that totals them. startup raises the minimum init count
 * by one and requests settings. The settings handler fills the light map and the two flags, then
 * counts that init. registerAccessories and lights() read the map filled there. Concrete
 * subclasses supply the light factory and the subsystem name.
 */
package psi.bioreactor.plugin.def.client.common.lights;

import java.awt.Color;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import psi.bioreactor.client.accessories.ClientAccessoryBase;
import psi.bioreactor.client.accessories.SumAccessory;
import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;

public abstract class ActinicLightsSubSystemCommon extends DeviceSubSystem {
    /**
     * Matches the key of the group's total-light accessory. Because the field is static, it is
     * also a lock shared by every instance, so two subsystems cannot both find no sum and each
     * create one.
     */
    private static final Pattern SUM_PATTERN = Pattern.compile("actinic-lights.*\\.light-total");
    /**
     * Keyed by light name, so a later light with the same name replaces the earlier one.
     */
    protected Map<String, ActinicLightCommon> lights = new HashMap<>();
    /**
     * Both are set from settings items 1 and 2 and stay false until settings arrive.
     */
    private boolean canCalibrate, createSum;

    public ActinicLightsSubSystemCommon(String sysKey, Device device) {
        super(sysKey, device);
        {
            MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
                @Override
                public void handlePacket(Object connId, String op, ParBase o, boolean isError) throws IOException {
                    // "calib-off-lights" replies are accepted and ignored, and unknown operations
                    // are dropped silently.
                    switch (op) {
                        case "settings":
                            handleSettings(o);
                            // This counts the one init that startup registered with
                            // addMinInits(1).
                            init.addInit();
                            break;
                        case "acc-changed":
                            handleAccChanged(o);
                            break;
                        case "calib-set":
                            handleCalibSet(o, isError);
                            break;
                        case "calib-get":
                            handleCalibGet(o, isError);
                            break;
                        case "calib-shw":
                            handleCalibShw(o, isError);
                            break;
                        case "calib-off-lights":
                            break;
                    }
                }
            };
            setMasterHandler(handler);
        }
    }

    protected void handleSettings(ParBase o) throws IOException {
        {
            // Item 0 maps channel-number strings to light objects. A key that is not an integer
            // throws NumberFormatException.
            ParBase lightsObj = o.getItem(0);
            for (String key : lightsObj.getKeys()) {
                ParBase lObj = lightsObj.get(key);
                String name = lObj.get("name").getString();
                ActinicLightCommon al = createLight(Integer.parseInt(key), name);
                al.deserialize(lObj);
                lights.put(al.getLightName(), al);
            }
        }
        canCalibrate = o.getItem(1).getBool();
        createSum = o.getItem(2).getBool();
    }

    protected abstract ActinicLightCommon createLight(int key, String name);

    /**
     * Returns the first matching accessory in the group, or null if none exists. The lock is
     * reentrant, so createSum can call this while already holding it.
     */
    protected final SumAccessory getSum() {
        Collection<ClientAccessoryBase<?, ?>> col;
        synchronized (SUM_PATTERN) {
            col = getGroup().accessories(SUM_PATTERN, false);
        }
        Iterator<ClientAccessoryBase<?, ?>> it = col.iterator();
        return it.hasNext() ? ((SumAccessory) it.next()) : null;
    }

    /**
     * Does nothing unless settings enabled the sum. An existing sum in the group is reused and
     * this subsystem's lights are added to it; otherwise this subsystem creates and registers the
     * sum.
     */
    private void createSum() {
        if (!createSum)
            return;
        synchronized (SUM_PATTERN) {
            SumAccessory sumAcc = getSum();
            if (sumAcc == null) {
                sumAcc = new SumAccessory("light-total", this, "\u2211 Actinic lights", Color.BLACK, "\u00b5E", "0.##");
                addAccessory(sumAcc);
            }
            sumAcc.addAccessories(lights.values());
        }
    }

    @Override
    public void startup() throws ModuleException {
        init.addMinInits(1);
        sendPacketC("get-settings");
        super.startup();
    }

    @Override
    protected void registerAccessories() {
        for (ActinicLightCommon al : lights.values()) {
            addAccessory(al);
            // Each light obtains its "std" calibration as it is registered.
            al.obtainCalibration("std");
        }
        createSum();
    }

    @Override
    public abstract String getName();

    @Override
    public ControlPanel[] createControlDeckPanels() {
        // This subsystem contributes no control deck panels.
        return null;
    }

    public Collection<ActinicLightCommon> lights() {
        return lights.values();
    }

    public boolean canCalibrate() {
        return canCalibrate;
    }
}
