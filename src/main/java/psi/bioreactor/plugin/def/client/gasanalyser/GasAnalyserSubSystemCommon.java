/*
 * Client subsystem under key "gas-analyser" that owns seven accessories and caches the chamber
 * current and target values. startup asks for one init and sends get-settings. The settings reply
 * fills every accessory and both chamber values, then counts that init. Later chamber-current and
 * chamber-target packets overwrite the cached values, which GasAnalyserControlPanel reads through
 * the getters. Calibration replies go to handleCalibSet, handleCalibGet and handleCalibShw.
 */
package psi.bioreactor.plugin.def.client.gasanalyser;

import java.util.logging.Logger;

import psi.bioreactor.client.gui.controldeck.ControlPanel;
import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceSubSystem;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;

public class GasAnalyserSubSystemCommon extends DeviceSubSystem {

    private static final Logger logger = Logger.getLogger(GasAnalyserSubSystemCommon.class.getName());

    public static final String KEY = "gas-analyser";

    private Co2AirSensor co2Air;
    private O2AirSensor o2Air;
    /**
     * Built at field initialisation, before the constructor body creates the other six
     * accessories; all seven exist before setMasterHandler installs the handler.
     */
    private PressureSensor pressureSens = new PressureSensor(this);
    private GasAnalyserFlowSens flowSens;
    private GasAnalyserFlowReg flowReg;
    private IntakePwm intakePwm;
    private BubbleReg bubbleReg;

    /**
     * Both stay 0.0 until a settings reply carries them or a dedicated packet arrives.
     */
    private double chamberCurrent;
    private double chamberTarget;

    public GasAnalyserSubSystemCommon(Device device) {
        super(KEY, device);
        co2Air = new Co2AirSensor(this);
        o2Air = new O2AirSensor(this);
        flowSens = new GasAnalyserFlowSens(this);
        flowReg = new GasAnalyserFlowReg(this);
        intakePwm = new IntakePwm(this);
        bubbleReg = new BubbleReg(this);

        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {

            @Override
            public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
                switch (op) {
                    case "settings":
                        // Each accessory reads its own part from the same settings parameter.
                        deserializeAcc(pressureSens, par);
                        deserializeAcc(co2Air, par);
                        deserializeAcc(o2Air, par);

                        deserializeAcc(flowSens, par);
                        deserializeAcc(flowReg, par);
                        deserializeAcc(intakePwm, par);
                        deserializeAcc(bubbleReg, par);

                        // Chamber keys are optional in settings; an absent key keeps the previous
                        // value, for example 0.0 on the first start.
                        ParBase cObj = par.get("chamber-current");
                        if (cObj != null) {
                            chamberCurrent = cObj.getDouble();
                        }

                        ParBase tObj = par.get("chamber-target");
                        if (tObj != null) {
                            chamberTarget = tObj.getDouble();
                        }

                        // Counted for every settings reply, and isError is not consulted in this
                        // case.
                        init.addInit();
                        break;
                    case "calib-set":
                        handleCalibSet(par, isError);
                        break;
                    case "calib-get":
                        handleCalibGet(par, isError);
                        break;
                    case "calib-shw":
                        handleCalibShw(par, isError);
                        break;
                    // Unlike settings, these two cases only update the cached value, count no init
                    // and do not consult isError.
                    case "chamber-current":
                        chamberCurrent = par.getDouble();
                        break;
                    case "chamber-target":
                        chamberTarget = par.getDouble();
                        break;
                    default:
                        //do nothing
                }
            }
        };

        setMasterHandler(handler);

    }

    public double getChamberCurrent() {
        return chamberCurrent;
    }

    public double getChamberTarget() {
        return chamberTarget;
    }

    @Override
    public void startup() throws ModuleException {
        // One init is expected, matching the single addInit in the settings case; it is registered
        // before the request is sent.
        init.addMinInits(1);
        sendPacketC("get-settings");
        super.startup();
    }

    @Override
    protected void registerAccessories() {
        // Registration order differs from deserialization order, where pressure comes first.
        addAccessory(flowSens);
        addAccessory(flowReg);
        addAccessory(co2Air);
        addAccessory(o2Air);
        addAccessory(pressureSens);
        addAccessory(intakePwm);
        addAccessory(bubbleReg);
    }

    @Override
    public String getName() {
        return "Gas Analyser";
    }


    @Override
    public ControlPanel[] createControlDeckPanels() {
        // No control deck panels come from this subsystem.
        return null;
    }

}
