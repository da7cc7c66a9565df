/*
 * Mirrors a device's pumps on the client side. It keeps each pump with its medium-usage counter
 * and valves, indexed by pump number, and updates them from master packets. Startup requests the
 * settings, and the "settings" reply builds pumps through the subclass's createPump and counts
 * toward the init gate. Later packets add or remove pumps as accessories, notify the device list
 * of the change, and update max flow, flow, rotation and usage amounts. Control deck panels are
 * built one per pump, reusing earlier panels whose pump index still exists.
 */
package psi.bioreactor.plugin.def.client.common.pumps;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;

public abstract class PumpsSubSystem extends DeviceSubSystem {

    private static final Logger logger = Logger.getLogger(PumpsSubSystem.class.getName());
    public static final String KEY = "pumps";
    /**
     * Both maps share keys: each pump stored here gets a PumpMediumUsage under the same index in
     * the same step, and "acc-remove" drops both entries together.
     */
    private Map<Integer, Pump> pumps = new HashMap<>(8);
    private Map<Integer, PumpMediumUsage> usages = new HashMap<>(8);
    private ControlPanel[] ctrlPanels;

    public PumpsSubSystem(Device device) {
        this(KEY, device);
    }
    
    public PumpsSubSystem(Device device, boolean useDevId) {
        // With useDevId the subsystem key carries the device id, so a device id of 3 gives
        // "pumps-3", and accessory keys built from getKey() follow it.
        this(useDevId ? KEY + "-" + device.getId() : KEY, device);
    }
    
    private PumpsSubSystem(String sysKey, Device device) {
        super(sysKey, device);

        // Dispatches on the operation name; operations not listed fall through the switch and are
        // ignored.
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public void handlePacket(Object connId, String op, ParBase o, boolean isError) throws Exception {
                switch (op) {
                    case "settings":
                        if (!isError) {
                            for (String key : o.getKeys()) {
                                // Each payload key is a decimal pump index; a non-numeric key
                                // makes parseInt throw, and the exception leaves handlePacket.
                                int pumpIdx = Integer.parseInt(key);
                                Pump pump = createPump(pumpIdx);
                                pump.deserialize(o.get(key));
                                pumps.put(pumpIdx, pump);

                                PumpMediumUsage amount = new PumpMediumUsage(pump);
                                usages.put(pumpIdx, amount);
                            }
                        }
                        // Runs even for an error reply, so the single init expected by startup is
                        // counted either way.
                        init.addInit();
                    break;
                    case "acc-add":
                        String key = o.getItem(0).getString();
                        // Handles only accessories whose key starts with this subsystem's pump
                        // prefix and whose payload item is not null.
                        if (key.startsWith(AccessoryBase.buildKey(getKey(), "pump-")) && !o.getItem(1).isNull()) {
                            int pumpIdx = o.getItem(1).get("idx").getInt();
                            Pump pump = pumps.get(pumpIdx);
                            PumpMediumUsage amount = usages.get(pumpIdx);
                            // An unseen index creates the pump and its usage counter and emits
                            // "moved_added". A known index keeps its objects and is only refreshed
                            // by the deserialize below.
                            if (pump == null) {
                                pump = createPump(pumpIdx);
                                pumps.put(pumpIdx, pump);

                                amount = new PumpMediumUsage(pump);
                                usages.put(pumpIdx, amount);
                                
                                StatusEvent evt = new StatusEvent(PumpsSubSystem.this, "moved_added", pumpIdx);
                                device.getDeviceListSys().notifyChanged(evt);
                            }
                            pump.deserialize(o.getItem(1));
                            
                            // The pump, its valves and its usage counter are added again on every
                            // "acc-add", also for pumps that already existed.
                            addAccessory(pump);
                            if (pump.hasValves()) {
                                for (PumpValve valve : pump.valves()) {
                                    addAccessory(valve);
                                }
                            }
                            addAccessory(amount);
                        }
                    break;
                    case "acc-remove":
                        key = o.getString();
                        if (key.startsWith(AccessoryBase.buildKey(getKey(), "pump-"))) {
                            // Casts on the assumption that any accessory under the pump prefix is
                            // a Pump; an unknown key yields null and is skipped.
                            Pump pump = (Pump) getAccessory(key);
                            if (pump != null) {
                                int pumpIdx = pump.getPumpIdx();
                                if (pump.hasValves()) {
                                    for (PumpValve valve : pump.valves()) {
                                        removeAccessory(valve);
                                    }
                                }
                                removeAccessory(pump);
                                // usages.remove hands back the removed counter, so it is
                                // unregistered and dropped from the map in one step.
                                removeAccessory(usages.remove(pumpIdx));
                                pumps.remove(pumpIdx);
                                
                                StatusEvent evt = new StatusEvent(PumpsSubSystem.this, "moved_removed", pumpIdx);
                                device.getDeviceListSys().notifyChanged(evt);
                            }
                        }
                        break;

                    case "max-flow":
                        // Payload item 0 is the pump index and item 1 the new value; an index with
                        // no pump is ignored. The "rotation" and "max-amount" cases follow the
                        // same layout.
                        int pumpIdx = o.getItem(0).getInt();
                        Pump pump = pumps.get(pumpIdx);
                        if (pump != null) {
                            double max = o.getItem(1).getDouble();
                            pump.getBase().setMax(max);
                        }
                    break;
                    case "flow":
                        pumpIdx = o.getItem(0).getInt();
                        pump = pumps.get(pumpIdx);
                        if (pump != null) {
                            double flow = o.getItem(1).getDouble();
                            pump.setFlow(flow);
                        }
                    break;
                    case "rotation":
                        pumpIdx = o.getItem(0).getInt();
                        pump = pumps.get(pumpIdx);
                        if (pump != null) {
                            int rotation = o.getItem(1).getInt();
                            pump.getBase().setRotation(rotation);
                        }
                    break;
                    
                    case "reset-amount":
                        // This payload is a bare pump index; the usage counter is set back to 0.
                        pumpIdx = o.getInt();
                        PumpMediumUsage amount = usages.get(pumpIdx);
                        if (amount != null) amount.setValue(0);
                    break;
                    case "max-amount":
                        pumpIdx = o.getItem(0).getInt();
                        amount = usages.get(pumpIdx);
                        if (amount != null) {
                            double max = o.getItem(1).getDouble();
                            amount.getBase().setMax(max);
                        }
                    break;
     
                }
            }
        };
        setMasterHandler(handler);
    }

    protected abstract Pump createPump(int pumpIdx);

    @Override
    public void startup() throws ModuleException {
        // Registers one expected init before sending the request; the "settings" reply supplies it
        // through addInit.
        init.addMinInits(1);
        sendPacketC("get-settings");

        super.startup();
    }

    Collection<Pump> pumps() {
        return pumps.values();
    }

    /**
     * Non-null for any pump held in the pumps map, because every pump is stored together with its
     * counter.
     */
    private PumpMediumUsage getAmountAccessory(Pump pump) {
        return usages.get(pump.getPumpIdx());
    }

    @Override
    protected void registerAccessories() {
        // Registers the same set of accessories that "acc-add" does, but checks the valve array
        // for null instead of calling hasValves.
        for (Pump pump : pumps()) {
            addAccessory(pump);
            addAccessory(getAmountAccessory(pump));
            
            PumpValve[] valves = pump.valves();
            if (valves != null) {
                for (PumpValve valve : valves) {
                    addAccessory(valve);
                }
            }
        }
    }

    public Pump getPump(int pumpIdx) {
        return pumps.get(pumpIdx);
    }
    
    public PumpMediumUsage getAmount(int pumpIdx) {
        return usages.get(pumpIdx);
    }

    @Override
    public ControlPanel[] createControlDeckPanels() {
        // Panels from the previous call are matched by pump index and reused. For example, with
        // old panels for pumps 0 and 1 and current pumps 1 and 2, the panel for 1 is kept, a new
        // one is made for 2, and the one for 0 is dropped. The order follows HashMap iteration.
        ControlPanel[] lastPanels = ctrlPanels;
        
        ctrlPanels = new ControlPanel[pumps.size()];
        int i = 0;
        for (Pump pump : pumps.values()) {
            ControlPanel pumpPanel = null;
            if (lastPanels != null) {
                for (ControlPanel lastPumpPanel : lastPanels) {
                    // The cast holds because only PumpControlPanel instances are ever stored in
                    // ctrlPanels.
                    if (lastPumpPanel != null && ((PumpControlPanel) lastPumpPanel).getPumpIdx() == pump.getPumpIdx()) {
                        pumpPanel = lastPumpPanel;
                        break;
                    }
                }
            }
            if (pumpPanel == null) {
                pumpPanel = new PumpControlPanel(this, pump, getAmount(pump.getPumpIdx()));
            }
            ctrlPanels[i++] = pumpPanel;
        }
        lastPanels = ctrlPanels;
        return ctrlPanels;
    }

}
