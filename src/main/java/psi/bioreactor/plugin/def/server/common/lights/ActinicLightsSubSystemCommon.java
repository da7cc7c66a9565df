/*
 * Manages a device's actinic lights: it builds one light per configured channel, keeps their state
 * in step with device answers and serves calibration requests from client connections. `configure`
 * fills the channel-to-light map, `registerAccessories` publishes the lights and an optional sum
 * accessory, and `startup` sends each light's init commands. Device answers arrive through the
 * handlers set up in `initAnswerHandlers`, and most of them act only once `init` reports ready.
 * Client packets go through the master handler set up in the constructor.
 */
package psi.bioreactor.plugin.def.server.common.lights;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import psi.bioreactor.core.accessories.Lights;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.accessories.SumAccessory;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

public abstract class ActinicLightsSubSystemCommon extends DeviceSubSystem {

	private static final Logger logger = Logger.getLogger(ActinicLightsSubSystemCommon.class.getName());

	private static final int LED_OVERHEAT_ERROR = 15;
	private static final int COOLER_OVERHEAT_ERROR = 16;
	private static final int EXPANDER_READ_ERROR = 1 << 7;

	/**
	 * Matches the group's sum accessory by key, and also serves as a static lock shared by every
	 * instance, so lookup and creation of the sum happen under one lock.
	 */
	private static final Pattern SUM_PATTERN = Pattern.compile("actinic-lights.*\\.light-total");

	/**
	 * Keyed by channel number and null until `configure` runs; the settings answer handler can add
	 * or remove entries at runtime.
	 */
	protected Map<Integer, ActinicLightCommon<?>> lights;
	private boolean createSum;

	protected ActinicLightsCmdIds cmdIds;

	/**
	 * When true, calibrating one light suspends every other actinic light in the group (see
	 * `setInCalibration`).
	 */
	private boolean calibTurnLightsOff = true;

	public ActinicLightsSubSystemCommon(final String sysKey, final Device<?, ?> device, final ActinicLightsCmdIds cmdIds) {
		super(sysKey, device);
		this.cmdIds = cmdIds;
		// Dispatches client packets by op name, and unknown ops are ignored. `calib-start` and
		// `calib-end` do nothing here. The settings reply reports calibration as available only
		// when a SET_LIGHT_CALIBRATION command id is defined.
		MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
			public void handlePacket(final Object connId, final String op, final ParBase par, final boolean isError) {
				switch (op) {
				case "get-settings":
					boolean canCalibrate = cmdIds.SET_LIGHT_CALIBRATION != null;
					sendPacket(connId, "settings", new Object[] { lights, canCalibrate, createSum });
					break;
				case "calib-set":
					handleCalibSet(connId, par);
					break;
				case "calib-action":
					handleCalibAction(connId, par);
					break;
				case "calib-start":
					break;
				case "calib-get":
					handleCalibGet(connId, par);
					break;
				case "calib-end":
					break;
				case "get-calib-off-lights":
					sendPacket(connId, "calib-off-lights", new Object[] { calibTurnLightsOff });
					break;
				case "set-calib-off-lights":
					calibTurnLightsOff = par.getBool();
					// Broadcast rather than replied, so every connected client sees the same flag.
					sendPacketToAll("calib-off-lights", new Object[] { calibTurnLightsOff });
					break;
				}
			}
		};
		setMasterHandler(handler);
	}

	protected abstract ActinicLightCommon<?> createLight(String name, int channel);

	/**
	 * Assigns channels 0, 1, 2… in array order and makes repeated names unique with a numeric
	 * suffix, e.g. {"a","a","a-2"} gives "a", "a-2", "a-2-2". An empty array yields an empty map;
	 * the capacity of 2 is only a sizing hint.
	 */
	public void configure(final String[] names, final boolean enableSum) {
		createSum = enableSum;

		int channel = 0;
		int len = names.length == 0 ? 2 : names.length;
		Set<String> namesSet = new HashSet<>(len);
		lights = new HashMap<>(len);

		for (String name : names) {
			String uName = name;
			int idx = 2;
			while (namesSet.contains(uName)) {
				uName = name + "-" + idx;
				idx++;
			}
			namesSet.add(uName);

			ActinicLightCommon<?> al = createLight(uName, channel);
			lights.put(channel, al);
			channel++;
		}

	}

	/**
	 * Returns the first accessory in the group whose key matches SUM_PATTERN, or null when there
	 * is none, so one sum can be shared by several light subsystems.
	 */
	protected final SumAccessory getSum() {
		Collection<ServerAccessoryBase<?, ?>> col;
		synchronized (SUM_PATTERN) {
			col = getGroup().accessories(SUM_PATTERN, false);
		}
		for (Iterator<ServerAccessoryBase<?, ?>> it = col.iterator(); it.hasNext();) {
			return (SumAccessory) it.next();
		}
		return null;
	}

	/**
	 * Reuses a sum already created by another subsystem in the group, otherwise creates one, then
	 * adds this subsystem's lights to it so the total covers every contributor.
	 */
	private void createSum() {
		if (!createSum) {
			return;
		}
		synchronized (SUM_PATTERN) {
			SumAccessory sumAcc = getSum();
			if (sumAcc == null) {
				sumAcc = new SumAccessory("light-total", this, "∑ Actinic lights", Color.BLACK, "µE", "0.##");
				addAccessory(sumAcc);
			}
			sumAcc.addAccessories(lights.values());
		}
	}

	@Override
	public void startup() throws ModuleException {
		super.startup();
		// Skipped when `configure` never ran, since the lights map is still null then.
		if (lights != null) {
			init.reset(1);
			for (ActinicLightCommon<?> al : lights.values()) {
				al.sendInitCommands(this);
			}
			init.addInit();
		}
	}

	/**
	 * Only a false value acts; `configure` must have run first, as the lights map is read without
	 * a null check.
	 */
	public void setProtoOverride(final boolean protoOverride) {
		if (!protoOverride) {
			for (ActinicLightCommon<?> al : lights.values()) {
				userProtoOverride(al);
			}
		}
	}

	/**
	 * Unsolicited change notice: the channel comes from the answer's first parameter, and the
	 * follow-up settings request is answered in the GET_LIGHT_SETTINGS handler.
	 */
	protected void handleLightChange(final Command answer) {
		if (init.isReady()) {
			int ch = answer.getIntParam(0);
			ActinicLightCommon<?> al = Lights.getByChannel(lights, ch);
			userProtoOverride(al);
			sendCommand(cmdIds.GET_LIGHT_SETTINGS, ch);
		}
	}

	public void initAnswerHandlers() {
		addAnswerHandler(cmdIds.LIGHT_CHANGE, new AnswerHandler<Command>() {
			@Override
			public void handle(final Command answer) {
				handleLightChange(answer);
			}
		});
		addAnswerHandler(cmdIds.GET_LIGHT_SETTINGS, new AnswerHandler<Command>() {
			@Override
			public void handle(final Command answer) {
				// The channel is read from the request (the peer), not from the answer.
				Command cmd = answer.getPeer();
				int ch = cmd.getIntParam(0);
				ActinicLightCommon<?> al = Lights.getByChannel(lights, ch);
				// For an unknown channel a light is created only if `extractLightName` returns a
				// name; before init is ready it is only put in the map, not added as an accessory.
				if (al == null && answer.getId() != 302
						&& answer.getId() != 201) {
					String name = extractLightName(answer);
					if (name != null) {
						al = createLight(name, ch);
						lights.put(ch, al);
						if (init.isReady()) {
							addAccessory(al);
							notifyAccessoryAdded(al);
						}
					}
				}
				if (al != null) {
					if (!answer.isError()) {
						al.initializeSettings(answer);
					} else {
						// An error answer with id 302 drops the light from the map and, once
						// ready, from the accessories.
						if (answer.getId() == 302) {
							lights.remove(ch);
							if (init.isReady()) {
								removeAccessory(al);
								notifyAccessoryRemoved(al);
							}
						} else if (answer.getId() == 200) {
							al.setError("Incompatible firmware");
						} else if (answer.getId() == 201) {
							al.setError("Incompatible firmware");
						} else {
							al.setError(CommandDefs.getError(answer));
						}
					}
					// Value updates are pushed only for requests with no client connection, i.e.
					// ones the server sent itself.
					if (init.isReady() && cmd.getClientConnId() == null) {
						al.handleAccessoryChange(true, al.getValue());
						SumAccessory sum = getSum();
						if (sum != null) {
							sum.handleAccessoryChange(true, sum.getValue());
						}
					}
				}
			}
		});

		addAnswerHandler(cmdIds.SET_LIGHT_INTENSITY, new AnswerHandler<Command>() {
			@Override
			public void handle(final Command answer) {
				// ignore answers while initializing
				if (init.isReady()) {
					Command cmd = answer.getPeer();
					int ch = cmd.getIntParam(0);
					ActinicLightCommon<?> al = Lights.getByChannel(lights, ch);
					if (al != null) {
						al.handleIntensityChange(answer);
						// The sum is refreshed only while this light is on, whereas a state change
						// below always refreshes it.
						if (al.isOn()) {
							SumAccessory sum = getSum();
							if (sum != null) {
								sum.copyLastTimes(al);
								sum.handleAccessoryResponse(answer);
							}
						}
					}
				}
			}
		});

		addAnswerHandler(cmdIds.SET_LIGHT_STATE, new AnswerHandler<Command>() {
			@Override
			public void handle(final Command answer) {
				if (init.isReady()) {
					Command cmd = answer.getPeer();
					int ch = cmd.getIntParam(0);
					ActinicLightCommon<?> al = Lights.getByChannel(lights, ch);
					if (al != null) {
						al.handleAccessoryResponse(answer);
						SumAccessory sum = getSum();
						if (sum != null) {
							sum.copyLastTimes(al);
							sum.handleAccessoryResponse(answer);
						}
					}
				}
			}
		});

		addAnswerHandler(cmdIds.GET_LIGHT_CALIBRATION, new AnswerHandler<Command>() {
			@Override
			public void handle(final Command answer) {
				Command cmd = answer.getPeer();
				int ch = cmd.getIntParam(0);
				ActinicLightCommon<?> al = Lights.getByChannel(lights, ch);
				if (al != null) {
					handleHwGetCalibration(al, "std", answer, 0);
				}
			}
		});
		addAnswerHandler(cmdIds.SET_LIGHT_CALIBRATION, new AnswerHandler<Command>() {
			@Override
			public void handle(final Command answer) {
				Command cmd = answer.getPeer();
				int ch = cmd.getIntParam(0);
				ActinicLightCommon<?> al = Lights.getByChannel(lights, ch);
				if (al != null) {
					handleHwSetCalibration(al, "std", cmd, answer, 1);
					// After storing the calibration the channel's intensity is set to 0.
					sendCommand(cmdIds.SET_LIGHT_INTENSITY, al.getChannel(), 0);
				} else {
					Object cliConnId = cmd.getClientConnId();
					if (cliConnId != null) {
						// The leading '#' marks the error variant of a packet, as the DAC handlers
						// below also use it.
						sendPacket(cliConnId, "#calib-set", new Object[] { null, "std", "No such light" });
					}
				}
			}
		});
		addAnswerHandler(cmdIds.SET_LIGHT_DAC_PERC, new AnswerHandler<Command>() {
			@Override
			public void handle(final Command answer) {
				Command cmd = answer.getPeer();
				int ch = cmd.getIntParam(0);
				ActinicLightCommon<?> al = Lights.getByChannel(lights, ch);
				if (al != null) {
					Object cliConnId = cmd.getClientConnId();
					if (cliConnId != null) {
						String accKey = al.getKey();
						if (!answer.isError()) {
							// Echoes the light key and the requested DAC value (request parameter
							// 1) back to the requesting client only.
							sendPacket(cliConnId, "calib-action", new Object[] { accKey, cmd.getIntParam(1) });
						} else {
							sendPacket(cliConnId, "#calib-action", new Object[] { accKey, cmd.getIntParam(1) });
						}
					}
					al.handleAccessoryResponse(answer);
				}
			}
		});
		addAnswerHandler(cmdIds.SET_LIGHT_DAC_ABS, new AnswerHandler<Command>() {
			@Override
			public void handle(final Command answer) {
				Command cmd = answer.getPeer();
				int ch = cmd.getIntParam(0);
				ActinicLightCommon<?> al = Lights.getByChannel(lights, ch);
				if (al != null) {
					Object cliConnId = cmd.getClientConnId();
					if (cliConnId != null) {
						String accKey = al.getKey();
						if (!answer.isError()) {
							sendPacket(cliConnId, "calib-action", new Object[] { accKey, cmd.getIntParam(1) });
						} else {
							sendPacket(cliConnId, "#calib-action", new Object[] { accKey, cmd.getIntParam(1) });
						}
					}
					al.handleAccessoryResponse(answer);
				}
			}
		});
		addAnswerHandler((short) 11004, new AnswerHandler<Command>() {
			@Override
			public void handle(final Command answer) {
				long mask = answer.getLongParam(0);
				if ((mask & 0x91) != 0) { // bits 1 and 2 are the level sub-system's where it has one
					// Example: mask 0x11 gives "LED overheat: 1" and "Cooler overheat" on separate
					// lines.
					String text = errorFromMask(mask);
					String message = ActinicLightsSubSystemCommon.this.getDevice().createEmailString() + text;
					Server.getWatchDog().notifyUser("experiment", WatchDogEventType.WARNING, message);
					addExperimentEvent(WatchDogEventType.SEVERE, getName() + ": " + text);
				}
			}
		});
	}

	/**
	 * Returns null for a zero mask or when none of the three tested masks match, otherwise one
	 * line per match.
	 */
	private String errorFromMask(final long mask) {
		if (mask == 0) {
			return null;
		}
		StringBuilder bld = new StringBuilder();
		if ((mask & LED_OVERHEAT_ERROR) != 0) {
			bld.append("LED overheat: " + (mask & LED_OVERHEAT_ERROR));
		}
		if ((mask & COOLER_OVERHEAT_ERROR) != 0) {
			if (bld.length() > 0) {
				bld.append("\n");
			}
			bld.append("Cooler overheat");
		}
		if ((mask & EXPANDER_READ_ERROR) != 0) {
			if (bld.length() > 0) {
				bld.append("\n");
			}
			bld.append("Expander read error");
		}
		if (bld.length() > 0) {
			return bld.toString();
		}
		return null;
	}

	/**
	 * Lights are added before the sum so `createSum` can collect them.
	 */
	protected void registerAccessories() {
		for (ActinicLightCommon<?> al : lights.values()) {
			addAccessory(al);
		}
		createSum();
	}

	public Collection<ActinicLightCommon<?>> lights() {
		return lights.values();
	}

	public ActinicLightsCmdIds getCmdIds() {
		return cmdIds;
	}

	/**
	 * Acts on every actinic light subsystem in the group, this one included, and skips only `acc`;
	 * the experiment duration in seconds is passed as the time for suspend and resume.
	 */
	public void setInCalibration(final ServerAccessoryBase<?, ?> acc, final boolean in) {
		if (!calibTurnLightsOff) {
			return;
		}
		List<ActinicLightsSubSystemCommon> lightsSys = getGroup().getSubSystems(ActinicLightsSubSystemCommon.class);
		int upTimeSec = getGroup().getExperimentSys().getDurationSec();
		for (ActinicLightsSubSystemCommon sys : lightsSys) {
			for (ActinicLightCommon<?> al : sys.lights()) {
				if (al != acc) {
					if (in) {
						al.suspend(upTimeSec, true);
					} else {
						al.resume(upTimeSec, true);
					}
				}
			}
		}
	}

	/**
	 * Returning null here means no light is created for an unknown channel in settings answers.
	 */
	protected String extractLightName(final Command answer) {
		return null;
	}
}
