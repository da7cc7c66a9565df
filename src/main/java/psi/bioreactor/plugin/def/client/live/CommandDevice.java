/*
 * Keeps a client-side cache of a device's command and answer definitions, filled from the server's
 * "command-definitions" reply and dropped whenever a "type" packet reports a different device
 * type. Callers go through requestCommandDefinitions, which either sends a request and holds the
 * callback until the reply arrives or runs it at once. In both cases the callback ends up on the
 * AWT event thread. Lookups and listings read the two maps, which stay null until the first reply.
 */
package psi.bioreactor.plugin.def.client.live;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import psi.bioreactor.client.live.Device;
import psi.bioreactor.client.live.DeviceListSubSystem;
import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.ICommandSender;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.device.DeviceInfo;

public abstract class CommandDevice extends Device implements ICommandSender {

	/**
	 * Definitions are keyed by id and split by CommandDef.isCmd(). They are null until a reply
	 * arrives and again after a type change. Volatile, so maps published by the packet handler are
	 * seen by other threads.
	 */
	private volatile Map<Short, CommandDef> cmdDefs;
	private volatile Map<Short, CommandDef> answerDefs;
	/**
	 * Callback for the pending definitions request; a second request made before the reply
	 * replaces it.
	 */
	private volatile Runnable defsReceived;
	/**
	 * Single listener; each addWhoChangedListener call replaces the previous one.
	 */
	private Runnable whoChangedListener;

	public CommandDevice(DeviceInfo info, DeviceListSubSystem deviceListSys) {
		super(info, deviceListSys);
	}

	@Override
	public void sendCommand(Object id, Object... pars) {
		sendPacketC("command", id, pars);
	}

	@Override
	public void requestCommandDefinitions(Runnable callback) {
		// Both maps must be present to answer at once; otherwise the callback is stored and a new
		// request is sent.
		if (cmdDefs == null || answerDefs == null) {
			defsReceived = callback;
			sendPacketC("get-command-definitions");
		} else {
			if (callback != null) {
				if (!EventQueue.isDispatchThread()) {
					EventQueue.invokeLater(callback);
				} else {
					callback.run();
				}
			}
		}
	}

	@Override
	public Collection<CommandDef> commandDefinitions(boolean includeModCmds) {
		Collection<CommandDef> defs;

		// Returns null, not an empty list, while no definitions are cached.
		if (cmdDefs == null) {
			defs = null;
		} else {
			// Copying into a LinkedList keeps the filtering below away from the cached map and
			// makes the List cast valid.
			defs = new LinkedList<>(cmdDefs.values());
		}

		if (!includeModCmds && defs != null) {
			for (Iterator<CommandDef> it = defs.iterator(); it.hasNext(); ) {
				CommandDef def = it.next();
				if (def.isModifying()) {
					it.remove();
				}
			}
		}

		if (defs != null) {
			// String.compareTo orders by character code, so uppercase names sort before lowercase
			// ones.
			Collections.sort((List<CommandDef>) defs, new Comparator<CommandDef>() {
				@Override
				public int compare(CommandDef o1, CommandDef o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
		}

		return defs;
	}

	/**
	 * Returns null both when nothing is cached and when the id is unknown; the short id is boxed
	 * to match the Short keys.
	 */
	public CommandDef getDefinition(short id, boolean isCmd) {
		if (isCmd) {
			if (cmdDefs == null) {
				return null;
			} else {
				return cmdDefs.get(id);
			}
		} else {
			if (answerDefs == null) {
				return null;
			} else {
				return answerDefs.get(id);
			}
		}
	}

	@Override
	public CommandDef getDefinitionNoThrow(short id, boolean isCmd) {
		return getDefinition(id, isCmd);
	}

	public void addWhoChangedListener(Runnable run) {
		whoChangedListener = run;
	}


	@Override
	protected void handleServerPacket(Object connId, String operation, ParBase o, boolean isError) {
		switch(operation) {
			case "type":
				String newType = o.getString();
				// Compared before the info is updated; an unchanged type keeps the cached
				// definitions and does not call the listener.
				boolean changed = !newType.equals(getType());
				if (changed) {
					cmdDefs = null;
					answerDefs = null;
				}

				getInfo().setType(newType);

				// Runs on the calling thread, not through EventQueue, after the new type is
				// stored.
				if (changed && whoChangedListener != null) {
					whoChangedListener.run();
				}

				break;
			case "command-definitions":
				// Both maps are built locally and published only at the end. On an error or null
				// payload they become empty rather than null, so later requests answer at once
				// with no definitions. A repeated id keeps the last definition.
				Map<Short, CommandDef> cmds = new HashMap<>();
				Map<Short, CommandDef> answers = new HashMap<>();

				if (o != null && !isError) {
					for (ParBase it : o.getArray()) {
						CommandDef def = new CommandDef();
						def.deserialize(it);
						if (def.isCmd()) {
							cmds.put(def.getId(), def);
						} else {
							answers.put(def.getId(), def);
						}
					}
				}
				cmdDefs = cmds;
				answerDefs = answers;

				if (defsReceived != null) {
					if (!EventQueue.isDispatchThread()) {
						EventQueue.invokeLater(defsReceived);
					} else {
						defsReceived.run();
					}
				}

				break;

			case "command":
		}

	}

}
