package com.wm.util;

import com.wm.app.b2b.server.JournalLog;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.log.impl.basic.BasicLogEntry;
import com.wm.app.log.impl.sc.SCLogConsumer;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The server's journal log. A message is named by its number and its facility; its text is the
 * entry "facility.number" of the facility's bundle (see {@link FacilityInfo}) with the arguments
 * in place. Levels: 0 critical, 1 error, 2 warning, 3 info, 4 debug, and 5 to 10 for ever more
 * detail ("debug plus" n is level 4 + n). A message is written when its level is at most the
 * level set by watt.debug.level; messages past info level are written only for the facilities
 * that watt.debug2.facList names, when it names any.
 */
public class JournalLogger {

    public static final int CRITICAL = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int TRACE = 10;

    /** Names the server log in lines that share the console with other output. */
    public static final String SERVERLOG_SOURCE_IDENTIFIER = "ServerLog";
    public static final String SERVERLOG_SOURCE_IDENTIFIER_DELIMITER = ":";

    static final String[] LEVEL_NAMES = {"Critical", "Error", "Warning", "Info", "Debug"};

    private static volatile SCLogConsumer scConsumer;
    private static volatile JournalLogProducer producer;
    private static volatile JournalLogManager producerManager;
    private static volatile int level = -1;
    private static volatile Set<Integer> facilities;
    private static volatile boolean facilitiesRead;

    // ---- levels and facilities

    /**
     * The level code of a level name (Fatal or Critical, Error, Warn or Warning, Info, Debug,
     * Trace, Off, All) or of a number; Info for anything else.
     */
    public static int getLogLevel(String name) {
        if (name == null) {
            return INFO;
        }
        String n = name.trim();
        try {
            return Math.min(Integer.parseInt(n), TRACE);
        } catch (NumberFormatException e) {
            // a name
        }
        switch (n.toUpperCase(Locale.ENGLISH)) {
            case "OFF":
                return -1;
            case "FATAL":
            case "CRITICAL":
                return CRITICAL;
            case "ERROR":
                return ERROR;
            case "WARN":
            case "WARNING":
                return WARNING;
            case "DEBUG":
                return DEBUG;
            case "TRACE":
            case "ALL":
                return TRACE;
            default:
                return INFO;
        }
    }

    public static int getISLevel(String name) {
        return getLogLevel(name);
    }

    /**
     * The level up to which messages are written.
     */
    public static int getLevel() {
        SCLogConsumer c = scConsumer;
        if (c != null) {
            return c.getFilterLevel();
        }
        if (level < 0 || !Config.isLoaded()) {
            return getLogLevel(Config.getProperty(System.getProperty("watt.debug.level", "Info"), "watt.debug.level"));
        }
        return level;
    }

    /**
     * Sets the level up to which messages are written, in the server log handler too once it
     * runs.
     */
    public static void setLevel(int newLevel) {
        level = newLevel;
        JournalLogHandler h = JournalLog.getHandler();
        if (h != null) {
            h.setFilterLevel(newLevel);
        } else if (scConsumer != null) {
            scConsumer.setFilterLevel(newLevel);
        }
    }

    /**
     * Lets the messages of every facility through, whatever watt.debug2.facList says.
     */
    public static void enableAllFacilities() {
        facilities = null;
        facilitiesRead = true;
    }

    static boolean isFacilityEnabled(int facility) {
        if (!facilitiesRead && Config.isLoaded()) {
            Set<Integer> set = null;
            String list = Config.getProperty("watt.debug2.facList");
            if (list != null && list.trim().length() > 0) {
                set = new HashSet<>();
                for (StringTokenizer st = new StringTokenizer(list, ", "); st.hasMoreTokens(); ) {
                    try {
                        set.add(Integer.valueOf(st.nextToken()));
                    } catch (NumberFormatException e) {
                        // a name that is no facility number is ignored
                    }
                }
            }
            facilities = set;
            facilitiesRead = true;
        }
        Set<Integer> set = facilities;
        return set == null || set.contains(facility);
    }

    public static boolean isLogEnabled(int facility, int msgLevel) {
        if (msgLevel > getLevel()) {
            return false;
        }
        return msgLevel <= INFO || isFacilityEnabled(facility);
    }

    public static boolean isLogEnabled(int msg, int facility, int msgLevel) {
        return isLogEnabled(facility, msgLevel);
    }

    public static boolean isLogEnabledCritical(int msg, int facility) {
        return isLogEnabled(facility, CRITICAL);
    }

    public static boolean isLogEnabledError(int msg, int facility) {
        return isLogEnabled(facility, ERROR);
    }

    public static boolean isLogEnabledWarning(int msg, int facility) {
        return isLogEnabled(facility, WARNING);
    }

    public static boolean isLogEnabledInfo(int msg, int facility) {
        return isLogEnabled(facility, INFO);
    }

    public static boolean isLogEnabledDebug(int msg, int facility) {
        return isLogEnabled(facility, DEBUG);
    }

    public static boolean isLogEnabledDebugPlus(int plus, int msg, int facility) {
        return isLogEnabled(facility, plusLevel(plus));
    }

    static int plusLevel(int plus) {
        return Math.min(DEBUG + Math.max(plus, 1), TRACE);
    }

    /**
     * Called by the server log handler with the consumer whose filter level governs the log.
     */
    public static void setSCLogConsumer(SCLogConsumer consumer) {
        scConsumer = consumer;
    }

    public static String getComponentId(int facility) {
        FacilityInfo fi = FacilityInfo.lookup(facility);
        return fi == null ? "ISS" : fi.getProductId();
    }

    /**
     * The pattern of the time stamps in log lines (watt.server.dateStampFmt).
     */
    public static String getDateFormat() {
        return Config.getProperty("yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt");
    }

    // ---- texts

    /**
     * The text of message "facility.msg" in bundle with the arguments in place.
     */
    public static String getString(ResourceBundle bundle, int facility, int msg, Object[] args) {
        return getString(bundle, facility + "." + msg, args);
    }

    public static String getString(ResourceBundle bundle, String key, Object[] args) {
        String pattern;
        try {
            pattern = bundle instanceof B2BListResourceBundle ? ((B2BListResourceBundle) bundle).findText(key) : bundle.getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            return key;
        }
        if (pattern == null) {
            return key;
        }
        try {
            return new MessageFormat(pattern).format(args == null ? new Object[0] : args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    // ---- writing

    /**
     * Writes message msg of facility at the level given, when that level is enabled.
     */
    static void write(int msgLevel, int msg, int facility, Object[] args) {
        if (!isLogEnabled(facility, msgLevel)) {
            return;
        }
        try {
            FacilityInfo fi = FacilityInfo.lookup(facility < 0 ? 0 : facility);
            String bundle = fi.getBundleName(msg);
            JournalLogProducer p = getProducer();
            if (p != null) {
                p.logEntry(bundle, fi.getProductId(), facility, msg, msgLevel, null, args, true);
            } else {
                // before the journal log runs, lines go to the console
                BasicLogEntry e = new BasicLogEntry(bundle, fi.getProductId(), facility, msg, msgLevel, null, args, true);
                System.out.println(e.getMessage(null, getDateFormat()));
            }
        } catch (RuntimeException e) {
            // logging never fails its caller
            System.err.println("Journal log entry " + facility + "." + msg + " could not be written: " + e);
        }
    }

    private static JournalLogProducer getProducer() {
        JournalLogManager m = JournalLog.getManager();
        if (m == null) {
            return null;
        }
        if (producer == null || producerManager != m) {
            synchronized (JournalLogger.class) {
                if (producer == null || producerManager != m) {
                    producer = m.createProducer();
                    producerManager = m;
                }
            }
        }
        return producer;
    }

    public static void log(int msg, int facility, Object... args) {
        write(DEBUG, msg, facility, args);
    }

    public static void log(int msg, int facility, int msgLevel) {
        write(msgLevel, msg, facility, null);
    }

    public static void log(int msg, int facility, int msgLevel, Object arg) {
        write(msgLevel, msg, facility, new Object[]{arg});
    }

    public static void log(int msg, int facility, int msgLevel, Object[] args) {
        write(msgLevel, msg, facility, args);
    }

    public static void log(int msg, int facility, int msgLevel, Object arg1, Object arg2) {
        write(msgLevel, msg, facility, new Object[]{arg1, arg2});
    }

    public static void logCritical(int msg, int facility, Object... args) {
        write(CRITICAL, msg, facility, args);
    }

    public static void logError(int msg, int facility, Object... args) {
        write(ERROR, msg, facility, args);
    }

    public static void logWarning(int msg, int facility, Object... args) {
        write(WARNING, msg, facility, args);
    }

    public static void logInfo(int msg, int facility, Object... args) {
        write(INFO, msg, facility, args);
    }

    public static void logDebug(int msg, int facility, Object... args) {
        write(DEBUG, msg, facility, args);
    }

    /**
     * Writes at the first level past debug.
     */
    public static void logDebugPlus(int msg, int facility, Object... args) {
        write(plusLevel(1), msg, facility, args);
    }

    /**
     * Writes at debug level plus the number given (level 4 + plus).
     */
    public static void logDebugPlus(int plus, int msg, int facility) {
        write(plusLevel(plus), msg, facility, null);
    }

    public static void logDebugPlus(int plus, int msg, int facility, Object arg) {
        write(plusLevel(plus), msg, facility, new Object[]{arg});
    }

    public static void logDebugPlus(int plus, int msg, int facility, Object[] args) {
        write(plusLevel(plus), msg, facility, args);
    }

    public static void logDebugPlus(int plus, int msg, int facility, Object arg1, Object arg2) {
        write(plusLevel(plus), msg, facility, new Object[]{arg1, arg2});
    }
}
