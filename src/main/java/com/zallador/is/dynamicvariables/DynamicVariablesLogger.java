package com.zallador.is.dynamicvariables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Log of the dynamic variables processing, a file of its own in the server's log folder. Each
 * entry has a message id (see DynamicVariablesHelper.getMessage) and a level: 0 critical,
 * 1 error, 2 warning, 3 info, 4 debug. Debug entries are written only when the server was started
 * with -debug (or watt.server.dynamicvariables.debug=true).
 */
public final class DynamicVariablesLogger {

    public static final int CRITICAL = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;

    private static final String LOG_FILE_NAME = "dynamicVariables.log";
    private static final String[] LEVELS = { "C", "E", "W", "I", "D" };

    private static PrintWriter out;
    private static File dir;
    private static boolean debug = Boolean.getBoolean("watt.server.dynamicvariables.debug");

    private DynamicVariablesLogger() {
    }

    public static String getLogFilename() {
        return LOG_FILE_NAME;
    }

    public static synchronized void init(File logDir, String[] args) {
        if (args != null && Arrays.asList(args).contains("-debug")) {
            debug = true;
        }
        if (out != null && logDir.equals(dir)) {
            return;
        }
        if (out != null) {
            out.close();
        }
        dir = logDir;
        try {
            logDir.mkdirs();
            out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(logDir, LOG_FILE_NAME), true), StandardCharsets.UTF_8), true);
        } catch (IOException e) {
            out = null;
        }
    }

    /** Writes the message of the id with its arguments at the level. */
    public static synchronized void log(int id, int level, Object[] args) {
        if (level >= DEBUG && !debug) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " ["
                + LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))] + "] "
                + DynamicVariablesHelper.getMessage(id, args);
        if (out != null) {
            out.println(line);
        } else {
            System.err.println(line);
        }
    }

    private static void log(int id, int level, Object arg) {
        if (arg instanceof Object[]) {
            log(id, level, (Object[]) arg);
        } else if (arg instanceof Throwable) {
            StringWriter sw = new StringWriter();
            ((Throwable) arg).printStackTrace(new PrintWriter(sw));
            log(id, level, new Object[] { sw.toString() });
        } else {
            log(id, level, arg == null ? null : new Object[] { arg });
        }
    }

    public static void logCritical(int id, Object arg) {
        log(id, CRITICAL, arg);
    }

    public static void logError(int id, Object arg) {
        log(id, ERROR, arg);
    }

    public static void logWarning(int id, Object arg) {
        log(id, WARNING, arg);
    }

    public static void logInfo(int id) {
        log(id, INFO, (Object[]) null);
    }

    public static void logInfo(int id, Object arg) {
        log(id, INFO, arg);
    }

    public static void logDebug(int id, Object arg) {
        log(id, DEBUG, arg);
    }
}
