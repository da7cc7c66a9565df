/*
 * Runs the gas-analyser part of a device: it owns seven accessory objects, routes device answers
 * to them by command code, and keeps a chamber target and a current chamber value. Client packets
 * arrive through the master handler. It replies with all settings or with single values, passes
 * calibration requests on, and turns a new chamber target into command 1055. The target changes
 * only when the device answers that command, and it is then saved to the config session and
 * broadcast. doAction polls the current chamber value with command 1052, and startup sends queries
 * whose answers reach the handlers that initAnswerHandlers registers.
 */
package psi.bioreactor.plugin.def.server.gasanalyser;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public class GasAnalyserSubSystemCommon extends DeviceSubSystem {

    /**
     * Passed to the superclass as the subsystem key; the sensor accessories build their base
     * objects from sys.getKey().
     */
    public static final String KEY = "gas-analyser";
    /**
     * Each accessory gets this subsystem as its parent; registerAccessories adds all seven, and
     * the answer handlers below forward device replies to them.
     */
    private Co2AirSensor co2Air = new Co2AirSensor(this);
    private O2AirSensor o2Air = new O2AirSensor(this);
    private PressureSensor pressureSens = new PressureSensor(this);
    private GasAnalyserFlowSens flowSens = new GasAnalyserFlowSens(this);
    private GasAnalyserFlowReg flowReg = new GasAnalyserFlowReg(this);
    private IntakePwm intakePwm = new IntakePwm(this);
    private BubbleReg bubbleReg = new BubbleReg(this);

    /**
     * Holds the saved chamber-target property, defaulting to 0, until an error-free answer to 1054
     * or 1055 overwrites it.
     */
    private double chamberTarget;
    /**
     * Set from each error-free 1052 answer; stays 0 until the first such answer arrives.
     */
    private double chamberCurrent;

    /**
     * Uptime in seconds when 1052 was last sent; it starts at 0, so the first poll happens once
     * uptime reaches 60.
     */
    private int lastChamberTimeSec;

    public GasAnalyserSubSystemCommon(Device<?, ?> device) {
        super(KEY, device);

        ConfigSession cfg = ConfigSession.getInstance();
        chamberTarget = cfg.getDeviceSubSysDoubleProperty(this, "chamber-target", 0);

        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
                switch (op) {
                    case "get-settings": {
                        ParMap.Builder bld = new ParMap.Builder();
                        // The cast expects every registered accessory to extend
                        // ServerAccessoryBase; any other implementation would throw
                        // ClassCastException here.
                        for (IServerAccessory acc : accessories()) {
                            ServerAccessoryBase<?, ?> srvAcc = (ServerAccessoryBase<?, ?>) acc;
                            bld.put(srvAcc.getKey(), srvAcc.serialize());
                        }
                        bld.put("chamber-current", chamberCurrent);
                        bld.put("chamber-target", chamberTarget);

                        sendPacket(connId, "settings", bld.getMap());
                        break;
                    }
                    case "get-chamber-current":
                        sendPacket(connId, "chamber-current", chamberCurrent);
                        break;
                    case "get-chamber-target":
                        sendPacket(connId, "chamber-target", chamberTarget);
                        break;
                    case "set-chamber-target": {
                    	// The target is not stored here; chamberTarget changes only when the 1055
                    	// answer succeeds, so a failed command keeps the old target.
                    	double tgt = par.getDouble();
                        sendCommand((short) 1055, tgt);
                        break;
                    }
                    case "calib-set":
                        handleCalibSet(connId, par);
                        break;
                    case "calib-action":
                        handleCalibAction(connId, par);
                        break;
                    case "calib-get":
                        handleCalibGet(connId, par);
                        break;
                    // Start and end requests are accepted with no action or reply, and any op not
                    // listed falls through the switch the same way.
                    case "calib-start":
                        break;
                    case "calib-end":
                        break;
                }
            }
        };
        setMasterHandler(handler);
    }

    public GasAnalyserFlowSens getFlowSensor() {
        return flowSens;
    }

    public void doAction(int upTimeSec) {
        // request the current chamber value at most once a minute (or after an uptime reset)
        if (lastChamberTimeSec <= upTimeSec && (upTimeSec - lastChamberTimeSec) < 60) {
            return;
        }
        // With the last poll at 120, uptime 150 returns early (30 < 60) while uptime 180 reaches
        // this line; uptime 10 after a reset also reaches it, because 120 > 10.
        sendCommand((short) 1052);
        lastChamberTimeSec = upTimeSec;

    }

    @Override
    public void startup() {
        // Each of the four queries is answered through the handler registered under the same code:
        // 1001 goes to flowReg, 1054 loads chamberTarget from the device, 1140 goes to intakePwm
        // and 1182 goes to bubbleReg.
        init.reset(1);
        sendInitCommand((short) 1001);
        sendInitCommand((short) 1054);
        sendInitCommand((short) 1140);
        sendInitCommand((short) 1182);
        init.addInit();
    }

    /**
     * Several codes share one accessory: 1001 and 1002 go to flowReg, 1140 and 1141 go to
     * intakePwm, and 1180 to 1182 go to bubbleReg. The accessory handlers get error answers too,
     * while the chamber handlers check isError themselves.
     */
    public void initAnswerHandlers() {
        addAnswerHandler((short) 1010, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                co2Air.handleAccessoryResponse(answer);
            }
        });
        addAnswerHandler((short) 1170, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                o2Air.handleAccessoryResponse(answer);
            }
        });
        addAnswerHandler((short) 1045, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                pressureSens.handleAccessoryResponse(answer);
            }
        });

        addAnswerHandler((short) 1000, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                flowSens.handleAccessoryResponse(answer);
            }
        });
        addAnswerHandler((short) 1003, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
            }
        });
        addAnswerHandler((short) 1001, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                flowReg.handleAccessoryResponse(answer);
            }
        });
        addAnswerHandler((short) 1002, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                flowReg.handleAccessoryResponse(answer);
            }
        });
		addAnswerHandler((short) 1120, new AnswerHandler<Command>() {
			@Override
			public void handle(Command answer) {
			}
		});
		addAnswerHandler((short) 1121, new AnswerHandler<Command>() {
			@Override
			public void handle(Command answer) {
			}
		});
        addAnswerHandler((short) 1130, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
            }
        });
        addAnswerHandler((short) 1131, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
            }
        });
        addAnswerHandler((short) 1140, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                intakePwm.handleAccessoryResponse(answer);
            }
        });
        addAnswerHandler((short) 1141, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
                intakePwm.handleAccessoryResponse(answer);
            }
        });
        addAnswerHandler((short) 1150, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
            }
        });
        addAnswerHandler((short) 1151, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
            }
        });
        addAnswerHandler((short) 1080, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
            }
        });
        addAnswerHandler((short) 1081, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
            }
        });
        addAnswerHandler((short) 1070, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
            }
        });
        addAnswerHandler((short) 1071, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
            }
        });
        addAnswerHandler((short) 1072, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
            }
        });
        addAnswerHandler((short) 1073, new AnswerHandler<Command>() {
            @Override
            public void handle(Command answer) {
            }
        });
        addAnswerHandler((short) 1052, new AnswerHandler<Command>() {
	        @Override
	        public void handle(Command answer) {
	        	if (!answer.isError()) {
	        		// Only successful answers update the reading, and the new value is pushed to
	        		// every client, while get-chamber-current replies to one connection only.
	        		chamberCurrent = answer.getDoubleParam(0);
	        		sendPacketToAll("chamber-current", chamberCurrent);
	        	}
	        }
        });
        addAnswerHandler((short) 1054, new AnswerHandler<Command>() {
	        @Override
	        public void handle(Command answer) {
	        	if (!answer.isError()) {
	        		// The value read from the device during startup is kept in memory only; it is
	        		// neither written to config nor broadcast.
	        		chamberTarget = answer.getDoubleParam(0);
	        	}
	        }
        });
        addAnswerHandler((short) 1055, new AnswerHandler<Command>() {
	        @Override
	        public void handle(Command answer) {
	        	if (!answer.isError()) {
	        		// The target comes from the peer, the sent command that carried the requested
	        		// value, not from the answer; it is then saved so the constructor loads it
	        		// again next time.
	        		Command cmd = answer.getPeer();
	        		chamberTarget = cmd.getDoubleParam(0);
	        		ConfigSession cfg = ConfigSession.getInstance();
	        		cfg.setDeviceSubSysProperty(GasAnalyserSubSystemCommon.this, "chamber-target",chamberTarget);
	        		sendPacketToAll("chamber-target", chamberTarget);
	        	}
	        }
        });
        addAnswerHandler((short) 1182, new AnswerHandler<Command>() {
	        @Override
	        public void handle(Command answer) {
	        	bubbleReg.handleAccessoryResponse(answer);
	        }
        });
        addAnswerHandler((short) 1180, new AnswerHandler<Command>() {
	        @Override
	        public void handle(Command answer) {
	        	bubbleReg.handleAccessoryResponse(answer);
	        }
        });
        addAnswerHandler((short) 1181, new AnswerHandler<Command>() {
	        @Override
	        public void handle(Command answer) {
	        	bubbleReg.handleAccessoryResponse(answer);
	        }
        });
    }

    /**
     * All seven accessory fields are registered here; get-settings serializes each one under its
     * own key.
     */
    protected void registerAccessories() {
        addAccessory(flowSens);
        addAccessory(flowReg);
        addAccessory(co2Air);
        addAccessory(o2Air);
        addAccessory(pressureSens);
        addAccessory(intakePwm);
        addAccessory(bubbleReg);
    }

}
