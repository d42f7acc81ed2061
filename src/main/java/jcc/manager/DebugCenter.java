/*
 * Holds one shared DebugCenter and static helpers that print log messages to standard output,
 * optionally prefixed with a level tag.
 */
package jcc.manager;

import java.io.FileOutputStream;
import java.io.IOException;

public class DebugCenter {

    public static final boolean debugmode = false;
    private static DebugCenter debug = new DebugCenter();

    public static DebugCenter getInstance() {
        return debug;
    }
    private final static String debug_log = "logs/CC2KDebugInfo.log";
    FileOutputStream os = null;

    DebugCenter() {
    }

    /**
     * Writes only when os is set; write errors are ignored.
     */
    void put2File(String str) {
        if (os != null) {
            try {
                os.write(str.getBytes());
                os.write("\r\n".getBytes());
            } catch (IOException ex) {
            }

        }
    }
    public static final String[] LOG_LEVELS = {"ERROR: ", "WARN: ", "DEBUG: ", "INFO: "};

    static synchronized void putDebug(String str) {
        System.out.println(str);
    }

    /**
     * level indexes LOG_LEVELS, so 0 to 3 give ERROR, WARN, DEBUG and INFO; any other value
     * throws.
     */
    static synchronized void putDebug(String str, int level) {
        str = LOG_LEVELS[level] + str;
        System.out.println(str);
    }
}
