// Stand-in for an instrument on a port: it answers every command from its own state. WHO gives the type, GET_ID
// the id, 11/12 the name, 13 the type's config string, 14 the up-time, 17 the serial number, 20 sets the speed,
// 27/4/28 the firmware id, version and build, 29 the hw config; 3/1004 switch to the bootloader and back, where
// 1000 erases, 1002/1100 write a page (kept: image()), 1003 finishes. Any other id answers what state() holds for it
// (for "id" plus first parameter, else for "id"); a command whose id is known (set(), known()) but has no state
// stores its parameters (lastParams()) and, through link(), into the matching get; an unknown id answers 200.
// Events (ids the instrument sends unasked) go out with event().
package psi.bioreactor.sim;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import psi.bioreactor.message.command.Command;

public class SimInstrument {

    /** type -> config string (13), firmware id (27). */
    private static final Map<String, String[]> TYPES = new TreeMap<>();
    static {
        String lights = "(Config (Lights (r)(b)) (Flash (b)(r)) (Volume (400)))";
        TYPES.put("Photobioreactor-041", new String[] {lights, "BR_041_RB"});
        TYPES.put("Photobioreactor-25", new String[] {lights.replace("400", "25"), "BR_25_W"});
        TYPES.put("Photobioreactor-100", new String[] {lights.replace("400", "100"), "BR_25_W"});
        TYPES.put("Photobioreactor-ND", new String[] {"(Config (Volume (400)))", "BR_ND"});
        TYPES.put("BRLight", new String[] {"(Config (Lights (r)(b)))", "BRLIGHT"});
        TYPES.put("MultiCultivator", new String[] {"(Config)", "MC1000"});
        TYPES.put("MultiCultivator-OD", new String[] {"(Config)", "MC1000_OD8"});
        TYPES.put("PeristalticPump", new String[] {"(Config)", "PP500"});
        TYPES.put("GasMixer", new String[] {"(Config)", "GSM150"});
        TYPES.put("GasAnalyser", new String[] {"(Config)", "GAS150"});
        TYPES.put("Bootloader", new String[] {null, "BR_041_W"});
        TYPES.put("Bootloaderv2", new String[] {null, "BR_041_W"});
    }

    private volatile String type, userType, bootType = "Bootloader";
    private final Map<String, Object[]> state = new ConcurrentHashMap<>();
    private final Map<Integer, Object[]> lastParams = new ConcurrentHashMap<>();
    private final Map<Integer, int[]> links = new ConcurrentHashMap<>();
    private final Set<Integer> known = ConcurrentHashMap.newKeySet();
    private final Map<Integer, byte[]> pages = new TreeMap<>(), trPages = new TreeMap<>();
    private final byte[] trBlock = new byte[256];
    private volatile String trType;
    private final long start = System.nanoTime();
    private volatile Consumer<Command> out;

    /** An instrument of that type (also "Bootloader" or "Bootloaderv2") and id. */
    public SimInstrument(String type, long id) {
        this.userType = type;
        this.type = type;
        String[] t = TYPES.getOrDefault(type, new String[] {"(Config)", type.toUpperCase().replaceAll("[^A-Z0-9]", "_")});
        set(8, id);
        set(11, type + " " + id);
        if (t[0] != null)
            set(13, t[0]);
        set(17, 10000 + id);
        set(27, t[1]);
        set(4, "5.0.0.0");
        set(28, 100);
        set(29, t[1]);
        link(9, 8, 0);
        link(12, 11, 0);
        known(1, 20);
        if (type.startsWith("Photobioreactor") || type.startsWith("T")) {
            // the thermoregulator: fw version, settings (value, min, max, state), temperature, calibration
            trType = "TR_20BR";
            set(1080, "3.0.0.8").set(1081, 25.0, 10.0, 60.0, 0).set(1090, 25.0).set(1191, 0.0, 1.0);
            link(1082, 1081, 0).link(1083, 1081, 3).link(1192, 1191, 0).known(1181);
        }
        if (type.startsWith("Bootloader")) {
            bootType = type;
            userType = "Photobioreactor-041";
        }
    }

    void attach(Consumer<Command> out) {
        this.out = out;
    }

    /** The answer parameters of a command id (for any first parameter). */
    public SimInstrument set(int id, Object... answer) {
        state.put(Integer.toString(id), answer);
        return this;
    }

    /** The answer parameters of a command id with that first parameter (a channel, an index). */
    public SimInstrument setAt(int id, Object firstParam, Object... answer) {
        state.put(id + "/" + firstParam, answer);
        return this;
    }

    /** The answer parameters of a command id, or null. */
    public Object[] state(int id) {
        return state.get(Integer.toString(id));
    }

    /** Ids that answer ok and keep their parameters. */
    public SimInstrument known(int... ids) {
        for (int id : ids)
            known.add(id);
        return this;
    }

    /** A set command (id setId) also stores its parameters into getId's answer from position pos on; when getId
     * has a state for the set's first parameter, the rest of the parameters go there. */
    public SimInstrument link(int setId, int getId, int pos) {
        known.add(setId);
        links.put(setId, new int[] {getId, pos});
        return this;
    }

    /** The parameters of the last command with that id, or null. */
    public Object[] lastParams(int id) {
        return lastParams.get(id);
    }

    /** The bootloader type this instrument switches to with command 3. */
    public SimInstrument bootloaderType(String type) {
        bootType = type;
        return this;
    }

    /** The userland type a bootloader instrument switches to with command 1004. */
    public SimInstrument userType(String type) {
        userType = type;
        return this;
    }

    public String type() {
        return type;
    }

    /** The pages written in the bootloader, joined. */
    public synchronized byte[] image() {
        ByteArrayOutputStream img = new ByteArrayOutputStream();
        for (byte[] p : pages.values())
            img.writeBytes(p);
        return img.toByteArray();
    }

    /** The pages written to the thermoregulator's bootloader (1187/1188), joined. */
    public synchronized byte[] trImage() {
        ByteArrayOutputStream img = new ByteArrayOutputStream();
        for (byte[] p : trPages.values())
            img.writeBytes(p);
        return img.toByteArray();
    }

    /** Sends an event: a message the instrument sends unasked. */
    public void event(int id, Object... params) {
        out.accept(Command.reply(id, params));
    }

    void receive(Command cmd) {
        Command answer;
        try {
            answer = answer(cmd);
        } catch (RuntimeException e) {
            answer = Command.answer(cmd, 201, e.toString());
        }
        out.accept(answer);
    }

    private synchronized Command answer(Command cmd) {
        int id = cmd.getId();
        Object[] p = cmd.params();
        lastParams.put(id, p);
        boolean boot = type.startsWith("Bootloader");
        switch (id) {
            case 0:
                return ok(cmd, type);
            case 3:
            case 1004:
                if (boot == (id == 3))
                    return Command.answer(cmd, 301);
                type = boot ? userType : bootType;
                return ok(cmd);
            case 14:
                if (state(14) == null)
                    return ok(cmd, (System.nanoTime() - start) / 1000000000L);
                break;
        }
        if (boot) {
            if (id == 1000)
                pages.clear();
            else if (id == 1002 || id == 1100)
                pages.put(cmd.getIntParam(0), ((byte[]) p[1]).clone());
            else if (id >= 30 && id != 1003)
                return Command.answer(cmd, 200);
            if (id >= 30)
                return ok(cmd);
        }
        if (trType != null && id >= 1180 && id <= 1188)
            switch (id) {
            case 1180:
                return ok(cmd, trType);
            case 1183:
            case 1184:
                trType = id == 1183 ? "Bootloader" : "TR_20BR";
                return ok(cmd);
            case 1185:
                trPages.clear();
                return ok(cmd);
            case 1187:
                for (int i = 0; i < 32; i++)
                    trBlock[cmd.getIntParam(0) + i] = (byte) (cmd.getLongParam(1 + i / 4) >> (24 - 8 * (i % 4)));
                return ok(cmd);
            case 1188:
                trPages.put(cmd.getIntParam(0), trBlock.clone());
                return ok(cmd);
            }
        Object[] s = p.length > 0 ? state.get(id + "/" + p[0]) : null;
        if (s == null && (p.length == 0 || !links.containsKey(id)))
            s = state(id);
        if (s != null)
            return ok(cmd, s);
        if (!known.contains(id))
            return Command.answer(cmd, 200);
        int[] l = links.get(id);
        if (l != null) {
            String indexed = p.length > 0 ? l[0] + "/" + p[0] : null;
            boolean byIndex = indexed != null && state.containsKey(indexed);
            String key = byIndex ? indexed : Integer.toString(l[0]);
            Object[] target = state.getOrDefault(key, new Object[0]);
            int from = byIndex ? 1 : 0;
            Object[] v = Arrays.copyOf(target, Math.max(target.length, l[1] + p.length - from));
            System.arraycopy(p, from, v, l[1], p.length - from);
            state.put(key, v);
        }
        return ok(cmd);
    }

    private static Command ok(Command cmd, Object... params) {
        return Command.answer(cmd, 100, params);
    }
}
