// Stand-in for an instrument on a port: it answers every command from its own state. WHO gives the type, GET_ID
// the id, 11/12 the name, 13 the type's config string, 14 the up-time, 17 the serial number, 20 sets the speed,
// 27/4/28 the firmware id, version and build, 29 the hw config; 3/1004 switch to the bootloader and back, where
// 1000 erases, 1002/1100 write a page (kept: image()), 1003 finishes. Any other id answers what state() holds for it
// (for "id" plus first parameter, else for "id"); a command whose id is known (set(), known()) but has no state
// stores its parameters (lastParams()) and, through link(), into the matching get (bits(): sets or clears a bit of
// it); an unknown id answers 200;
// fail() makes an id answer an error (302: a component that is not there, a broken sensor) whatever its state.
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
        TYPES.put("GasMixer-P", new String[] {"(Config)", "GSM150_P"});
        TYPES.put("GasAnalyser-N", new String[] {"(Config)", "GAS150_N"});
        TYPES.put("Bootloader", new String[] {null, "BR_041_W"});
        TYPES.put("Bootloaderv2", new String[] {null, "BR_041_W"});
    }

    private volatile String type, userType, bootType = "Bootloader";
    private final Map<String, Object[]> state = new ConcurrentHashMap<>();
    private final Map<Integer, Object[]> lastParams = new ConcurrentHashMap<>();
    private final Map<Integer, int[]> links = new ConcurrentHashMap<>();
    private final Map<String, Integer> codes = new ConcurrentHashMap<>();
    private final Set<Integer> known = ConcurrentHashMap.newKeySet(), bits = ConcurrentHashMap.newKeySet();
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
        if (type.startsWith("Photobioreactor")) {
            // the thermoregulator: fw version, settings (value, min, max, state), temperature, calibration
            trType = "TR_20BR";
            set(1080, "3.0.0.8").set(1081, 25.0, 10.0, 60.0, 0).set(1090, 25.0).set(1191, 0.0, 1.0);
            link(1082, 1081, 0).link(1083, 1081, 3).link(1192, 1191, 0).known(1181);
        }
        if (type.matches("Photobioreactor-(041|25|100)")) {
            // per channel: actinic light (uE, max uE (0: %), on), its calibration; FLM measuring light and saturation
            // (value, min, max); OD calibration. External light 0 (dac, uE, on, state 1: uncalibrated %, name), 1-3
            // absent. Readings: Ft, QY (Ft, Fm as flash, bg), OD (flash, bg); OD LEDs nm; PWM (value, min, max, on)
            for (int ch = 0; ch < 4; ch++) {
                if (ch < 2)
                    setAt(1001, ch, 0.0, 0.0, 0).setAt(1006, ch, 0.0, 0.0, 0.0).setAt(1041, ch, 30, 0, 1023)
                            .setAt(1020, ch, 0, 0, 2000).setAt(1122, ch, 100000);
                if (ch > 0)
                    fail(1038, ch, 302).fail(1033, ch, 302);
            }
            setAt(1038, 0, 0, 0, 0, 1, "w").setAt(1033, 0, 0.0, 0.0, 0.0).set(1110, 1500, 100)
                    .set(1130, 1500, 100, 3000, 100).set(1123, 20000, 1000).set(1128, 680, 720).set(1060, 50, 10, 100, 0)
                    .known(1004, 1035, 1121);
            link(1002, 1001, 0).link(1003, 1001, 2).link(1007, 1006, 0).link(1036, 1038, 1).link(1037, 1038, 2)
                    .link(1034, 1033, 0).link(1042, 1041, 0).link(1021, 1020, 0).link(1061, 1060, 0, 3);
        }
        if (type.startsWith("Photobioreactor")) {
            // probes: O2/H2 mode (0: O2); readings O2/H2 %, pH, raw pH mV, CO2 µmol/l; calibrations O2/H2 temp, std, pH
            // std, temp, CO2 std. Pumps: mask; per pump rotation, on, valves mask (-1: none), flow, min, max µl/min.
            // Switches mask. Level sensors (vessel, barrel, buffer): 1 normal
            set(1050, 0).set(1140, 21.0).set(1141, 1.0, 0.0).set(1143, 100.0, 1.0, 0.0).set(1150, 7.0).set(1151, 0.0)
                    .set(1152, -0.017, 7.0).set(1154, 1.0, 0.0).set(1250, 20.0).set(1251, 1.0, 0.0).set(1220, 7).set(1070, 0);
            for (int i = 0; i < 3; i++)
                setAt(1221, i, 1, false, i == 1 ? 0 : -1, 100.0, 10.0, 5600.0).setAt(1211, i, 1);
            link(1051, 1050, 0).link(1142, 1141, 0).link(1144, 1143, 0).link(1153, 1152, 0).link(1155, 1154, 0)
                    .link(1252, 1251, 0).link(1222, 1221, 0, 3).link(1223, 1221, 1).link(1227, 1221, 5).known(1226)
                    .bits(1225, 1221, 2).bits(1073, 1070, 0);
        }
        if (type.startsWith("GasMixer")) {
            // own mode, valve init mode, CO2 in air (on, ppm), total flow l/min, flow warning %; valves 0-2 (Air, N2,
            // CO2): max flow l/min, factory and user gas; measured and target flow l/min
            set(1000, 0).set(1031, false).set(1070, false).set(1072, 0).set(1040, 0.0).set(1050, 5);
            for (int v = 0; v < 3; v++)
                setAt(1020, v, v < 2 ? 1.0 : 0.02, (v + 1) % 3, (v + 1) % 3).setAt(1010, v, 0.0, 0.0);
            link(1001, 1000, 0).link(1030, 1031, 0).link(1071, 1070, 0).link(1073, 1072, 0).link(1051, 1050, 0)
                    .link(1021, 1020, 2).link(1013, 1010, 1);
        }
        if (type.startsWith("GasAnalyser")) {
            // flow (sensor, target), CO2 air, crit pressure, pressure, chamber (current, target), O2 air; intake pwm
            for (int r : new int[] {1000, 1001, 1010, 1041, 1045, 1052, 1054, 1170})
                set(r, 0.0);
            set(1140, 28).set(1182, false).link(1002, 1001, 0).link(1141, 1140, 0).link(1055, 1054, 0).known(1180, 1181);
        }
        if (type.startsWith("MultiCultivator")) {
            // per tube: light (on, dac %, -, µE, µE max), its protocol state, calibration, OD (flash, bg, od); thermo
            // (state, value), temperature; air pump; water level
            for (int ch = 0; ch < 8; ch++)
                setAt(1021, ch, false, 0.0, 0, 0.0, 0.0).setAt(1067, ch, 0).setAt(1032, ch, 0.0, 0.0, 0.0);
            link(1022, 1021, 0).link(1025, 1021, 1).link(1024, 1021, 3).known(1060, 1002, 1094).set(1095, 0, 0, 0.0);
            set(1000, 0, 25.0).link(1001, 1000, 0).set(1003, 25.0).set(1120, false).link(1121, 1120, 0).set(1110, 1);
        }
        if (type.equals("PeristalticPump")) // rotation, on, flow, min, max µl/min
            set(1000, 1, false, 100.0, 10.0, 5600.0).link(1004, 1000, 0).link(1005, 1000, 1).link(1001, 1000, 2);
        if (type.equals("PMaster")) // O2, CO2, pH, pH temperature, O2 one-wire
            set(1000, 8.0).set(1001, 10.0).set(1002, 7.0).set(1003, 25.0).set(1004, 8.0);
        if (type.equals("BRLight")) { // per channel: light (on, dac, -, µE, µE max), calibration
            for (int ch = 0; ch < 2; ch++)
                setAt(1001, ch, false, 0, 0, 0.0, 0.0).setAt(1005, ch, 0.0, 0.0, 0.0);
            link(1004, 1001, 0).link(1003, 1001, 1).link(1002, 1001, 3);
        }
        if (type.equals("LightPen")) // light intensity µE
            set(1080, 0.0);
        if (type.equals("FluorPen") || type.equals("AOM")) {
            // per channel: measuring and saturation light (current, min, max); Ft (flash, bg), QY (Ft flash, bg, Fm
            // flash, bg); FluorPen: OD (flash, bg); AOM: main valve interval
            for (int ch = 0; ch < 2; ch++)
                setAt(1010, ch, 0, 0, 100).setAt(1000, ch, 0, 0, 100);
            link(1011, 1010, 0).link(1001, 1000, 0).set(1020, 0, 0).set(1030, 0, 0, 0, 0);
            if (type.equals("AOM"))
                set(1070, 1).link(1071, 1070, 0);
            else
                set(1041, 100000, 0).known(1040);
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
     * has a state for the set's first parameter, the rest of the parameters go there. With more positions, each
     * parameter goes to its own position. */
    public SimInstrument link(int setId, int getId, int... pos) {
        known.add(setId);
        int[] l = Arrays.copyOf(new int[] {getId}, pos.length + 1);
        System.arraycopy(pos, 0, l, 1, pos.length);
        links.put(setId, l);
        return this;
    }

    /** Like link(), for a set whose parameters are a bit index and on/off: it sets or clears that bit of the number at
     * position pos. */
    public SimInstrument bits(int setId, int getId, int pos) {
        bits.add(setId);
        return link(setId, getId, pos);
    }

    /** Commands with that id (and that first parameter; null: any) answer answerId; 0 ends it. */
    public SimInstrument fail(int id, Object firstParam, int answerId) {
        String key = firstParam == null ? Integer.toString(id) : id + "/" + firstParam;
        if (answerId == 0)
            codes.remove(key);
        else
            codes.put(key, answerId);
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
            case 1004:
                if (!boot)
                    break; // in userland an ordinary command (a PBR light's DAC percent)
            case 3:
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
            case 1188: // programs the page whose checksum, the negated byte sum of its data and index, matches
                int sum = cmd.getIntParam(0);
                for (byte b : trBlock)
                    sum += b & 0xFF;
                if ((byte) -sum != (byte) cmd.getIntParam(1))
                    return Command.answer(cmd, 302);
                trPages.put(cmd.getIntParam(0), trBlock.clone());
                return ok(cmd);
            }
        Integer code = p.length > 0 ? codes.get(id + "/" + p[0]) : null;
        if (code != null || (code = codes.get(Integer.toString(id))) != null)
            return Command.answer(cmd, code);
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
            if (bits.contains(id)) {
                Object[] v = Arrays.copyOf(target, Math.max(target.length, l[1] + 1));
                long m = v[l[1]] instanceof Number ? ((Number) v[l[1]]).longValue() : 0, b = 1L << cmd.getIntParam(from);
                v[l[1]] = (int) (cmd.getBoolParam(from + 1) ? m | b : m & ~b);
                state.put(key, v);
                return ok(cmd);
            }
            Object[] v = target;
            for (int i = from; i < p.length; i++) {
                int at = l.length > 2 ? l[1 + i - from] : l[1] + i - from;
                v = Arrays.copyOf(v, Math.max(v.length, at + 1));
                v[at] = p[i];
            }
            state.put(key, v);
        }
        return ok(cmd);
    }

    private static Command ok(Command cmd, Object... params) {
        return Command.answer(cmd, 100, params);
    }
}
