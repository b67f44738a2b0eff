package com.wm.util;

/**
 * The older facility log: its messages are written at debug level, for the facilities that
 * watt.debug2.facList names (all when it names none).
 */
public class Debug2 {

    public static void log(int msg, int facility, Object... args) {
        JournalLogger.logDebug(msg, facility, args);
    }
}
