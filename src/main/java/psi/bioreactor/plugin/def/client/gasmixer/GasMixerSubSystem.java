/*
 * Client-side model of a gas mixer device. It requests the device settings at startup, builds
 * per-valve regulator and sensor accessories from the reply, and keeps the mode, CO2-in-air and
 * warning values current from incoming packets. A master packet handler set in the constructor
 * dispatches on the operation name. The "settings" reply fills the valve arrays and counts toward
 * the init that startup registers, so code that iterates those arrays depends on settings having
 * arrived. Protocol checks compare valve cycles with the current flow mode, valve units, minimum
 * flows and automatic phases.
 */
package psi.bioreactor.plugin.def.client.gasmixer;

import java.io.IOException;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.protocol.AutoPhase;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.protocol.ProtocolCycle;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.core.gasmixer.GasMixerConstants;
import psi.bioreactor.plugin.def.core.gasmixer.GasType;

public class GasMixerSubSystem extends DeviceSubSystem {
    public static final String KEY = "gas-mixer";

    private GasMixerFlowReg flowReg = new GasMixerFlowReg(this);
    private GasMixerFlowSens flowSens = new GasMixerFlowSens(this);
    /**
     * Created by handleSettings and replaced on each settings reply; index i is the valve number
     * used in the "reg-i" and "sens-i" config keys.
     */
    private GasMixerValveFlowReg[] valveFlowRegs;
    private GasMixerValveFlowSens[] valveFlowSens;

    private int flowMode;
    /**
     * Null after a successful mode reply or a settings reply; otherwise holds the device text from
     * a failed "mode" or a "mode-changed" notice.
     */
    private String flowModeError;
    private int flowWarnPerc;
    private int co2InAir;
    private boolean useCo2InAir;

    public GasMixerSubSystem(Device device) {
        super(KEY, device);

        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase o, boolean isError) throws Exception {
                switch (op) {
                    case "settings":
                        handleSettings(o);
                        // Counts one received init toward the minimum registered in startup.
                        init.addInit();
                        return;
                    case "mode":
                        // On error the previous mode is kept and only the error text is stored.
                        if (!isError) {
                            flowModeError = null;
                            flowMode = o.getInt();
                            flowModeChanged();
                        } else
                            flowModeError = "Gas Mixer device " + GasMixerSubSystem.this.getDevice().toString() + ":\n" + o.getString();
                        return;
                    case "mode-changed":
                        // Stored as the error text whatever isError says.
                        flowModeError = "Gas Mixer device " + GasMixerSubSystem.this.getDevice().toString() + ":\n" + o.getString();
                        return;
                    case "flow-warn":
                        if (!isError)
                            flowWarnPerc = o.getInt();
                        return;
                    case "co2-in-air-ppm":
                        if (!isError)
                            co2InAir = o.getInt();
                        else
                            co2InAir = 0;
                        return;
                    case "co2-in-air-mode":
                        if (!isError)
                            useCo2InAir = o.getBool();
                        else
                            useCo2InAir = false;
                        return;
                }
            }
        };
        setMasterHandler(handler);
    }

    private void handleSettings(ParBase o) throws IOException {
        // Settings items are positional: 0 mode, 1 valve count, 2 valve config map, 3 CO2-in-air
        // flag, 4 CO2-in-air value, 5 flow warning value.
        flowMode = o.getItem(0).getInt();
        flowModeError = null;
        int vcount = o.getItem(1).getInt();
        // at most 4 valves are supported
        int valvesCount = Math.min(GasMixerConstants.MAX_VALVES, vcount);
        valveFlowRegs = new GasMixerValveFlowReg[valvesCount];
        valveFlowSens = new GasMixerValveFlowSens[valvesCount];
        ParBase valvesMap = o.getItem(2);
        for (int i = 0; i < valvesCount; i++) {
            ParBase regValveConfig = valvesMap.get("reg-" + Integer.toString(i));
            valveFlowRegs[i] = new GasMixerValveFlowReg(i, this);
            valveFlowRegs[i].deserialize(regValveConfig);
            ParBase sensValveConfig = valvesMap.get("sens-" + Integer.toString(i));
            valveFlowSens[i] = new GasMixerValveFlowSens(i, this);
            valveFlowSens[i].deserialize(sensValveConfig);
        }
        // Total maximum is the sum of the valve absolute maxima, with NaN counted as 0. For
        // example, maxima 1.0 and NaN give 1.0, which becomes the limit for both the total
        // regulator and the total sensor.
        double maxFlow = 0.;
        for (int i = 0; i < valvesCount; i++)
            maxFlow += Double.isNaN(valveFlowRegs[i].getAbsMax()) ? 0: valveFlowRegs[i].getAbsMax();
        flowReg.setMax(maxFlow);
        flowSens.setMax(maxFlow);
        // Pushes the loaded mode into the freshly built valve accessories and into any matching
        // protocol cycles.
        flowModeChanged();
        useCo2InAir = o.getItem(3).getBool();
        co2InAir = o.getItem(4).getInt();
        flowWarnPerc = o.getItem(5).getInt();
    }

    private void flowModeChanged() {
        Protocol proto = getGroup().getExperimentSys().getProtocol();
        for (GasMixerValveFlowReg reg : valveFlowRegs) {
            reg.setMode(flowMode);
            ProtocolCycle valveCycle = proto.getCycle(reg.getKey());
            if (valveCycle != null) {
                // Keeps the cycle's loaded unit equal to the valve unit, which is the comparison
                // checkProtoCorrect makes.
                valveCycle.getAccessory().setLoadedUnit(reg.getUnit());
            }
        }
        for (GasMixerValveFlowSens sens: valveFlowSens) {
            sens.setMode(flowMode);
        }
    }

    @Override
    public void startup() throws ModuleException {
        // The expected settings init is registered before the request is sent.
        init.addMinInits(1); // settings
        sendPacketC("get-settings");
        super.startup();
    }

    @Override
    protected void registerAccessories() {
        // Valve accessories come from the arrays built by handleSettings.
        addAccessory(flowReg);
        addAccessory(flowSens);
        for (GasMixerValveFlowReg reg : valveFlowRegs)
            addAccessory(reg, false);
        for (GasMixerValveFlowSens sens: valveFlowSens)
            addAccessory(sens, false);
    }

    @Override
    public String getName() {
        return "Gas Mixer";
    }

    public int getFlowMode() {
        return flowMode;
    }

    public String getFlowModeError() {
        return flowModeError;
    }

    public int getFlowWarn() {
        return flowWarnPerc;
    }

    public int getCo2InAir() {
        return co2InAir;
    }

    public boolean useCo2InAir() {
        return useCo2InAir;
    }

    boolean isCo2InAirConfigurable() {
        // Bit 0x1 marks a CO2 valve and bit 0x2 an N2 or air valve; null entries are skipped. CO2
        // plus air gives 0x3 and true, while two CO2 valves give 0x1 and false.
        int mask = 0;
        for (GasMixerValveFlowReg reg : valveFlowRegs) {
            if (reg != null) {
                switch (reg.getGasType()) {
                    case GAS_CO2: mask |= 0x1; break;
                    case GAS_N2:
                    case GAS_AIR: mask |= 0x2; break;
                }
            }
        }
        return mask == 0x3;
    }

    @Override
    public String checkProtoCorrect(Protocol proto) {
        ProtocolCycle totalCycle = proto.getCycle(flowReg.getKey());
        // The total counts as empty when it has no cycle, when its cycle is empty, or when its
        // accessory is controlled by another one.
        boolean emptyTotal = totalCycle == null || totalCycle.isEmpty() || totalCycle.getAccessory().getControlledBy() != null;
        // mode 0: absolute
        if (!emptyTotal && getFlowMode() == GasMixerConstants.MODE_ABS)
            return "Total flow defined in GasMixer ABSOLUTE mode. Change the GasMixer mode.";
        // A valve cycle whose loaded unit differs from the valve's current unit is rejected;
        // cycles with no loaded unit pass.
        for (GasMixerValveFlowReg reg: valveFlowRegs) {
            ProtocolCycle valveCycle = proto.getCycle(reg.getKey());
            String loaded = valveCycle != null ? valveCycle.getAccessory().getLoadedUnit() : null;
            if (loaded != null && !reg.getUnit().equals(loaded))
                return "Incompatible GasMixer valve unit. Change the GasMixer mode first.";
        }
        // mode 1: relative
        if (getFlowMode() != GasMixerConstants.MODE_PERC)
            return null;
        boolean gmHasAutoPhase = false;
        // Without a total flow, any non-empty valve cycle is an error; if none is set, there is
        // nothing more to check.
        if (emptyTotal) {
            for (GasMixerValveFlowReg reg: valveFlowRegs) {
                ProtocolCycle valveCycle = proto.getCycle(reg.getKey());
                if (valveCycle != null && !valveCycle.isEmpty())
                    return flowReg.getName() + " is not configured";
            }
            return null;
        }
        double minTotal = totalCycle.effectiveMin();
        for (GasMixerValveFlowReg reg: valveFlowRegs) {
            boolean hasAutoPhase = false;
            ProtocolCycle valveCycle = proto.getCycle(reg.getKey());
            if (valveCycle == null || valveCycle.isEmpty())
                return "Gas mixer valve " + reg.plainName() + " is not configured";
            GasType gt = reg.getGasType();
            int parts = gt.getRelUnitParts();
            double minValve = valveCycle.effectiveMin();
            // Worst-case valve flow is the minimum total times the valve's minimum share divided
            // by the gas type's unit parts. For example, 100 × 2 / 10 gives 20, which must not
            // fall below the valve's absolute maximum times MIN_VALVE_THRESHOLD.
            double minConfigured = minTotal * minValve / parts;
            double minAllowed = reg.getAbsMax() * GasMixerConstants.MIN_VALVE_THRESHOLD;
            if (minConfigured < minAllowed) {
                String msg = "Gas mixer valve \"" + reg.plainName() + "\" may fall under its minimum effective flow (" + minConfigured + " < " + minAllowed + ").";
                // Only an admin can accept the blocking dialog and skip the warning; everyone else
                // gets the message back as an error.
                if (hasAccess(Role.ADMIN) && DialogUtils.noYesDialog(DialogUtils.getParent(), msg + "\nDo you want to continue anyway?", "Minimal flow warning"))
                    msg = null;
                if (msg != null)
                    return msg;
            }
            // hasAutoPhase turns true at the first AutoPhase stage, and a later non-auto stage
            // resets it and stops the loop. It ends true only when every stage from the first
            // AutoPhase stage onward is automatic.
            for (ProtocolStage ph : valveCycle.stages()) {
                boolean isAutoPhase = ph.getCurrentPhaseType() instanceof AutoPhase;
                if (!hasAutoPhase)
                    hasAutoPhase = isAutoPhase;
                else if (!isAutoPhase) {
                    hasAutoPhase = false;
                    break;
                }
            }
            // A single qualifying valve is enough to pass the automatic-mode check below.
            if (!gmHasAutoPhase)
                gmHasAutoPhase = hasAutoPhase;
        }
        if (!gmHasAutoPhase)
            return "No gas mixer valve is configured in automatic mode";
        return null;
    }

    @Override
    public ControlPanel[] createControlDeckPanels() {
        // The control deck holds a single panel bound to this subsystem.
        return new ControlPanel[] {new GasMixerControlPanel(this)};
    }
}
