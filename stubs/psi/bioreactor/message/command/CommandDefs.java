// Stand-in for the host's psi.bioreactor.message.command.CommandDefs: the protocol-wide names, errors and events.
package psi.bioreactor.message.command;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public final class CommandDefs {

    /** Base commands: id -> name; a name starting with '!' changes the device. */
    static final Map<Integer, String> COMMANDS = table("0 WHO 1 PING 3 !RUN_BOOTLOADER 4 GET_FW_VERSION 8 GET_ID 9 !SET_ID"
            + " 11 GET_NAME 12 !SET_NAME 13 GET_CONFIG 14 GET_UP_TIME 17 GET_SERIAL_NO 20 !SET_SERIAL_SPEED 27 GET_FW_ID"
            + " 28 GET_BUILD_NR 29 GET_HW_CONFIG 1000 !ERASE 1002 !WRITE_PAGE 1003 !WRITE_FINISHED 1004 !RUN_USERLAND"
            + " 1100 !WRITE_PAGE_V2");
    static final Map<Integer, String> ANSWERS = table("100 OK 200 NO_SUCH_COMMAND 201 MALFORMED 301 REJECTED"
            + " 302 NO_SUCH_COMPONENT");

    private CommandDefs() {
    }

    private static Map<Integer, String> table(String s) {
        Map<Integer, String> m = new TreeMap<>();
        String[] t = s.split(" ");
        for (int i = 0; i < t.length; i += 2)
            m.put(Integer.parseInt(t[i]), t[i + 1]);
        return m;
    }

    static String name(int id, boolean isCmd) {
        String n = (isCmd ? COMMANDS : ANSWERS).get(id);
        return n == null ? (isCmd ? "CMD_" : isEvent(id) ? "EVENT_" : "ANSWER_") + id : n.replace("!", "");
    }

    public static CommandDefSet baseSet() throws IOException {
        return CommandDefSet.create("base");
    }

    public static String getError(Command answer) {
        String text = name(answer.getId(), false).replace('_', ' ').toLowerCase();
        Object detail = answer.getParam(0);
        return detail == null ? text : text + ": " + detail;
    }

    public static boolean isEvent(int id) {
        return id >= 10000;
    }
}
