/*
 * Keeps a shared registry of every open log file, holding both character LogWriter and byte
 * LogOutputStream objects, and applies whole-set operations to it. These operations broadcast a
 * message, rotate all files into a dated directory or to stamped names, and prune archived stats
 * logs. The open methods build an absolute path, create the log object and register it; the close
 * and remove methods deregister it. Every method that changes the registry, and both rotations,
 * lock openFiles, so a rotation never overlaps an open or a removal. Open failures are logged
 * through JournalLogger and returned as null.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.stats.Statistics;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

public class LogManager {
    /**
     * Both kinds of log object share this registry; the loops tell them apart with instanceof, and
     * doStatLogPruning treats the first element as the stats log.
     */
    static Vector openFiles = new Vector(5);
    /**
     * Read once at class load; it chooses which current stats file format doStatLogPruning keeps.
     */
    static boolean csvFormat = Config.getBooleanProperty(true, "watt.server.stats.logfile.csv");

    public static LogOutputStream openLogFile(String fname) {
        synchronized (openFiles) {
            try {
                File f = null;
                // Names that already begin with logs are resolved against the working directory as
                // given; any other name is placed under the server log directory.
                if (fname.startsWith("logs")) {
                    f = new File(fname);
                } else {
                    f = new File(Server.getLogDir(), fname);
                }

                String path = f.getCanonicalPath();
                LogOutputStream os = new LogOutputStream(path);
                openFiles.addElement(os);
                return os;
            } catch (Exception e) {
                JournalLogger.log(9998, 48, e);
                return null;
            }
        }
    }

    /**
     * Every shorter overload ends in the six-argument form with timestamps on by default. A null
     * encoding there selects the LogBufferWriter constructor that uses UTF8.
     */
    public static LogWriter openLogWriter(String fname) {
        return openLogWriter(fname, null);
    }

    public static LogWriter openLogWriter(String fname, boolean addStartEnd, String header, boolean append) {
        return openLogWriter(fname, null, addStartEnd, true, header, append);
    }

    public static LogWriter openLogWriter(String fname, String encoding) {
        return openLogWriter(fname, encoding, true);
    }

    public static LogWriter openLogWriter(String fname, String encoding, boolean addStartEnd) {
        return openLogWriter(fname, encoding, addStartEnd, true);
    }

    public static LogWriter openLogWriter(String fname, String encoding, boolean addStartEnd, boolean includeTimestamp) {
        return openLogWriter(fname, encoding, addStartEnd, includeTimestamp, null, false);
    }

    public static LogWriter openLogWriter(String fname, String encoding, boolean addStartEnd, boolean includeTimestamp, String header, boolean append) {
        synchronized (openFiles) {
            try {
                File f = null;
                // Unlike openLogFile, the name is always resolved against the working directory.
                f = new File(fname);
                String path = f.getCanonicalPath();
                LogWriter lw;
                if (encoding == null) {
                    // append is honoured only together with a header. It makes LogWriter skip
                    // writing the header once into an existing file, so a reopened file does not
                    // get a second header.
                    lw = new LogBufferWriter(path, addStartEnd, includeTimestamp, header, header != null && append);
                } else {
                    lw = new LogBufferWriter(path, encoding, addStartEnd, includeTimestamp, header, header != null && append);
                }

                openFiles.addElement(lw);
                return lw;
            } catch (Exception e) {
                JournalLogger.log(9998, 48, e);
                return null;
            }
        }
    }

    public static File rotateDaily() {
        File dest = null;
        synchronized (openFiles) {
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, hence the +1; fields 5, 11 and 12 are day of month,
            // hour of day and minute. The result is daily/year/month/day/HH_mm, where month index
            // 2 becomes 03 and minute 5 becomes 05.
            dest = new File(Server.getLogDir(), "daily" + File.separator + cal.get(1) + File.separator + getPadNum(cal.get(2) + 1) + File.separator + getPadNum(cal.get(5)) + File.separator + getPadNum(cal.get(11)) + "_" + getPadNum(cal.get(12)));
            // mkdirs creates every missing level, so each file can be moved straight into the
            // directory.
            dest.mkdirs();
            Enumeration e = openFiles.elements();

            while (e.hasMoreElements()) {
                // The per-file try means one failed rotation does not stop the rest.
                try {
                    Object o = e.nextElement();
                    // Each object closes its file, moves it into dest and reopens a fresh file at
                    // the original path.
                    if (o instanceof LogWriter) {
                        ((LogWriter) o).rotate(dest);
                    } else {
                        ((LogOutputStream) o).rotate(dest);
                    }
                } catch (Exception ex) {
                    JournalLogger.log(9998, 48, ex);
                }
            }

            Statistics.clearSysErrors();
            return dest;
        }
    }

    public static String rotateDaily(boolean flat) {
        String dtstamp = null;
        synchronized (openFiles) {
            Calendar cal = Calendar.getInstance();
            // Builds a fixed 15-character stamp, yyyyMMdd_HHmmss; doStatLogPruning relies on that
            // width to recognise archived names.
            dtstamp = cal.get(1) + getPadNum(cal.get(2) + 1) + getPadNum(cal.get(5)) + "_" + getPadNum(cal.get(11)) + getPadNum(cal.get(12)) + getPadNum(cal.get(13));
            Enumeration e = openFiles.elements();

            while (e.hasMoreElements()) {
                try {
                    Object o = e.nextElement();
                    // Each file is renamed in place with the stamp inserted before its extension,
                    // then reopened.
                    if (o instanceof LogWriter) {
                        ((LogWriter) o).rotate(dtstamp);
                    } else {
                        ((LogOutputStream) o).rotate(dtstamp);
                    }
                } catch (Exception ex) {
                    JournalLogger.log(9998, 48, ex);
                }
                doStatLogPruning();
            }

            Statistics.clearSysErrors();
            return dtstamp;
        }
    }

    private static String getPadNum(int num) {
        // Pads to two digits: 7 gives 07, and 12 stays 12.
        return num < 10 ? "0" + num : Integer.toString(num);
    }

    public static void closeLogFile(OutputStream os) {
        synchronized (openFiles) {
            try {
                // The close() methods of LogWriter and LogOutputStream call removeLogFile again.
                // That second removal is harmless because removeElement on an absent object just
                // returns false. The nested lock does not block either, since the monitor on
                // openFiles is reentrant.
                openFiles.removeElement(os);
                os.close();
            } catch (Exception e) {
                JournalLogger.log(9998, 48, e);
            }
        }
    }

    public static void closeLogFile(Writer writer) {
        synchronized (openFiles) {
            try {
                openFiles.removeElement(writer);
                writer.close();
            } catch (Exception e) {
                JournalLogger.log(9998, 48, e);
            }
        }
    }

    /**
     * Deregisters without closing. LogWriter.close and LogOutputStream.close call this so they
     * leave the registry themselves.
     */
    public static void removeLogFile(Writer writer) {
        synchronized (openFiles) {
            try {
                openFiles.removeElement(writer);
            } catch (Exception e) {
                JournalLogger.log(9998, 48, e);
            }
        }
    }

    public static void removeLogFile(OutputStream stream) {
        synchronized (openFiles) {
            try {
                openFiles.removeElement(stream);
            } catch (Exception e) {
                JournalLogger.log(9998, 48, e);
            }
        }
    }

    public static void writeAll(String msg) {
        synchronized (openFiles) {
            Enumeration e = openFiles.elements();

            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                // LogOutputStream entries get a stamped byte line. LogWriter entries go through
                // their own write, which for a LogBufferWriter also records the line in its ring
                // buffer.
                if (o instanceof LogOutputStream) {
                    ((LogOutputStream) o).write(msg);
                } else if (o instanceof LogWriter) {
                    ((LogWriter) o).write(msg);
                }
            }

        }
    }

    public static String[] getLogBuffer(String fname, boolean reverse) {
        Enumeration e = openFiles.elements();

        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o instanceof LogBufferWriter) {
                // Substring match on the absolute path, so the first buffered writer whose path
                // contains fname wins; the method returns null when none matches.
                if (((LogBufferWriter) o).getPath().indexOf(fname) > -1) {
                    return ((LogBufferWriter) o).getBuffer(reverse);
                }
            }
        }

        return null;
    }

    // Deletes the oldest archived stats logs beyond the configured maximum and the current stats log of the unused format.
    static void doStatLogPruning() {
        // A non-positive maximum turns pruning off.
        if (Statistics.getMaxFiles() <= 0) {
            return;
        }

        String path = "";
        // The stats log is taken to be the first registered file.
        Object o = openFiles.firstElement();
        if (o instanceof LogWriter) {
            path = ((LogWriter) o).getPath();
        } else {
            path = ((LogOutputStream) o).path;
        }

        File statsLog = new File(path);
        File logDir = statsLog.getParentFile();
        String logName = statsLog.getName();
        // Archived names are the base name with the 15-character rotateDaily stamp inserted, so
        // only names exactly 15 characters longer count. For example, stats.csv (9 characters)
        // matches 24-character names starting with stats.
        final int pruneTargetLength = logName.length() + 15;
        int inx = logName.lastIndexOf(".");
        if (inx > 0) {
            logName = logName.substring(0, inx);
        }

        final String prefixName = logName;
        File[] statsLogs = logDir.listFiles((file) -> {
            return file.getName().startsWith(prefixName) && file.getName().length() == pruneTargetLength;
        });
        // The fixed-width stamp makes name order chronological, so the oldest archives come first.
        Arrays.sort(statsLogs);
        if (Statistics.getMaxFiles() - 1 > statsLogs.length) {
            return;
        }

        // Keeps maxFiles-1 archives beside the current file. With a maximum of 5, seven archives
        // lead to 3 deletions, while four archives give 0 and the loop exits at once.
        int filesToDelete = statsLogs.length - Statistics.getMaxFiles() + 1;
        for (File sLog : statsLogs) {
            if (filesToDelete < 1) {
                break;
            }
            boolean deleted = sLog.delete();
            // A failed delete is logged at debug level and still counted, so it is not retried.
            if (!deleted) {
                JournalLogger.logDebugPlus(9998, 109, new Object[]{"Failed to delete archived stats log files" + sLog.getName()});
            }
            filesToDelete--;
        }

        // Finds current files that share the base name with any single extension, such as
        // stats.csv and stats.log.
        File[] currentStatsLog = logDir.listFiles((file) -> {
            int dot = file.getName().lastIndexOf(".");
            return dot >= 0 && prefixName.equals(file.getName().substring(0, dot));
        });
        int currentStatsCount = currentStatsLog.length;
        // When more than one format is present, the first file of the format not selected by
        // csvFormat is deleted and the method returns.
        if (currentStatsCount > 1) {
            boolean deleted;
            for (File statLog : currentStatsLog) {
                if (csvFormat && statLog.getName().contains(".log")) {
                    deleted = statLog.delete();
                    if (!deleted) {
                        JournalLogger.logDebugPlus(9998, 109, new Object[]{"Failed to delete stats log files" + statLog.getName()});
                    }
                    return;
                }

                if (!csvFormat && statLog.getName().contains(".csv")) {
                    deleted = statLog.delete();
                    if (!deleted) {
                        JournalLogger.logDebugPlus(9998, 109, new Object[]{"Failed to delete stats log files" + statLog.getName()});
                    }
                    return;
                }
            }
        }
    }
}
