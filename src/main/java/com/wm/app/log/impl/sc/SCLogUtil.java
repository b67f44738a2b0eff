package com.wm.app.log.impl.sc;

import com.talrero.sc.logging.log4j2.util.Log4j2ConfigurationTools;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Small helpers of the Log4j based journal log.
 */
public class SCLogUtil {

    /**
     * Writes a line about the logging system itself to the console, for when the log cannot be
     * used.
     */
    public static void logToSys(String message) {
        System.out.println(message);
    }

    /**
     * Sets the level of a Log4j logger by level name; create makes the logger a configuration of
     * its own when it has none. An unknown or empty name leaves the level alone.
     */
    public static void updateLevel(String loggerName, String levelName, boolean create) {
        if (loggerName == null || levelName == null || levelName.trim().length() == 0) {
            return;
        }
        Level level = Level.toLevel(levelName.trim(), null);
        if (level == null) {
            return;
        }
        Log4j2ConfigurationTools.setLoggerLevel(loggerName, level, create, (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false));
    }
}
