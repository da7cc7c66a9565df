package psi.bioreactor.plugin.def.client.br.switches;

import java.util.ArrayList;
import java.util.List;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.plugin.def.core.br.switches.SwitchBase;

public class SwitchesSubSystem extends DeviceSubSystem {
    private static final String KEY = "switches";

    private int switchesCount;
    private Switch[] switches;
    private SwitchPumpMediumUsage[] amounts;

    public SwitchesSubSystem(Device device) {
        super(KEY, device);

        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
                switch (op) {
                    case "settings": {
                        switchesCount = par.getItem(0).getInt();

                        int switchesMask = par.getItem(1).getInt();

                        ParBase revertedObj = par.getItem(2);

                        switches = new Switch[switchesCount];
                        amounts = new SwitchPumpMediumUsage[switchesCount];

                        for (int i = 0; i < switchesCount; i++) {
                            boolean reverted = revertedObj.getItem(i).getItem(0).getBool();

                            String label = (switchesCount == 1 && reverted) ?
                                    "Bubble intr. valve" : SwitchBase.getStaticName(i, reverted);

                            switches[i] = new Switch(i, reverted, label, SwitchesSubSystem.this);

                            boolean isOn = (switchesMask & (1 << i)) != 0;
                            switches[i].setValue(isOn ? 1d : Double.NaN);

                            if (!switches[i].isReverted()) {
                                double flow = revertedObj.getItem(i).getItem(1).getDouble();
                                switches[i].setFlow(flow);
                                amounts[i] = new SwitchPumpMediumUsage(switches[i]);
                            }
                        }

                        init.addInit();
                        break;
                    }
                    case "flow": {
                        int pumpIdx = par.getItem(0).getInt();
                        double flow = par.getItem(1).getDouble();
                        Switch pump = switches[pumpIdx];
                        if (pump != null) {
                            pump.setFlow(flow);
                        }
                        break;
                    }
                    case "reset-amount": {
                        int pumpIdx = par.getInt();
                        SwitchPumpMediumUsage amount = amounts[pumpIdx];
                        if (amount != null) {
                            amount.setValue(0d);
                        }
                        break;
                    }
                    case "max-amount": {
                        int pumpIdx = par.getItem(0).getInt();
                        SwitchPumpMediumUsage amount = amounts[pumpIdx];
                        if (amount != null) {
                            double max = par.getItem(1).getDouble();
                            amount.getBase().setMax(max);
                        }
                        break;
                    }
                }
            }
        };
        setMasterHandler(handler);
    }

    @Override
    public void startup() throws ModuleException {
        init.addMinInits(1);
        sendPacketC("get-settings");
        super.startup();
    }

    @Override
    public String getName() {
        return "Switches";
    }

    @Override
    protected void registerAccessories() {
        for (Switch sw : switches) {
            addAccessory(sw);
            int idx = sw.getBase().getIdx();
            if (amounts[idx] != null) {
                addAccessory(amounts[idx]);
            }
        }
    }

    @Override
    public ControlPanel[] createControlDeckPanels() {
        List<SwitchPumpControlPanel> panels = null;

        for (Switch sw : switches) {
            if (!sw.isReverted()) {
                if (panels == null) {
                    panels = new ArrayList<>();
                }
                panels.add(new SwitchPumpControlPanel(this, sw, amounts[sw.getBase().getIdx()]));
            }
        }
        return panels == null ? null : panels.toArray(new SwitchPumpControlPanel[panels.size()]);
    }
}
