// Stand-in for the host's psi.bioreactor.core.command.CommandDef: the definition of one command or answer
// (id, name, whether it changes the device), sent to clients for the command console.
package psi.bioreactor.core.command;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;

public class CommandDef implements PacketSerializable {

    private short id;
    private String name;
    private boolean cmd, modifying;

    public CommandDef() {
    }

    public CommandDef(short id, String name, boolean cmd, boolean modifying) {
        this.id = id;
        this.name = name;
        this.cmd = cmd;
        this.modifying = modifying;
    }

    public short getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCmd() {
        return cmd;
    }

    public boolean isModifying() {
        return modifying;
    }

    @Override
    public ParBase serialize() {
        ParMap.Builder b = new ParMap.Builder();
        b.put("id", id);
        b.put("name", name);
        b.put("cmd", cmd);
        b.put("mod", modifying);
        return b.getMap();
    }

    @Override
    public void deserialize(ParBase par) {
        id = (short) par.get("id").getInt();
        name = par.get("name").getString();
        cmd = par.get("cmd").getBool();
        modifying = par.get("mod").getBool();
    }
}
