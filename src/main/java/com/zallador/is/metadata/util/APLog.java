package com.zallador.is.metadata.util;

import com.wm.util.JournalLogger;
import com.zallador.is.log.Message;
import com.zallador.is.metadata.resources.APMessageBundle;

/**
 * Server log writer of the asset publisher (facility 138). A message ID "ISS.0138.NNNN" takes
 * its text from the "138.N" key of {@link APMessageBundle}; plain strings are written as they are.
 */
public class APLog {

    public static final int FACILITY = 138;

    private static final int TEXT_MSG = 9998;

    private static final APMessageBundle BUNDLE = new APMessageBundle();

    /**
     * The text of the message with its arguments in place.
     */
    public static String format(Message msg, Object... args) {
        String id = msg.getId();
        String[] parts = id.split("\\.");
        String key = id;
        if (parts.length == 3) {
            try {
                key = Integer.parseInt(parts[1]) + "." + Integer.parseInt(parts[2]);
            } catch (NumberFormatException e) {
                key = id;
            }
        }
        return "[" + id + "] " + JournalLogger.getString(BUNDLE, key, args);
    }

    public static void error(Message msg, Object... args) {
        JournalLogger.logError(TEXT_MSG, FACILITY, format(msg, args));
    }

    public static void warn(Message msg, Object... args) {
        JournalLogger.logWarning(TEXT_MSG, FACILITY, format(msg, args));
    }

    public static void info(Message msg, Object... args) {
        JournalLogger.logInfo(TEXT_MSG, FACILITY, format(msg, args));
    }

    public static void debug(Message msg, Object... args) {
        JournalLogger.logDebug(TEXT_MSG, FACILITY, format(msg, args));
    }

    public static void debug(String text) {
        JournalLogger.logDebug(TEXT_MSG, FACILITY, text);
    }

    public static void debugPlus(Message msg, Object... args) {
        JournalLogger.logDebugPlus(TEXT_MSG, FACILITY, format(msg, args));
    }

    public static void trace(String text) {
        JournalLogger.logDebugPlus(6, TEXT_MSG, FACILITY, text);
    }
}
