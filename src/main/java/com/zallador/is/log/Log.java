package com.zallador.is.log;

import com.zallador.is.metadata.util.APLog;

/**
 * Writes a component message to the server log at the level named by the method. Its callers
 * pass asset publisher messages, whose texts live in that component's bundle (see APLog).
 */
public class Log {

    public static void info(Message msg, Object... args) {
        APLog.info(msg, args);
    }

    public static void warn(Message msg, Object... args) {
        APLog.warn(msg, args);
    }

    public static void error(Message msg, Object... args) {
        APLog.error(msg, args);
    }
}
