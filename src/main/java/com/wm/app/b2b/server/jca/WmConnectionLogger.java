package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.jca.resources.WmConnectionBundle;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;
import com.wm.util.Config;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;

/**
 * Logging of one connection manager and its pool: messages of WmConnectionBundle (major code 126)
 * go to the server's journal log and, when set, to a secondary writer (the adapter's log writer).
 */
public class WmConnectionLogger {

    public static final String PRODUCT_ID = "SCC";
    public static final int MAJOR_CODE = 126;
    /** Turns on the pool's debug lines. */
    public static final String DEBUG_PROPERTY = "watt.server.jca.connectionPool.debug";
    /** Limits the pool's debug lines to the pool of this name. */
    public static final String DEBUG_POOL_PROPERTY = "watt.server.jca.connectionPool.debug.poolName";

    private static final int ERROR_LEVEL = 1;

    private String _poolName = "";
    private PrintWriter _secondary;

    public String getPoolName() {
        return _poolName;
    }

    public void setPoolName(String poolName) {
        _poolName = poolName == null ? "" : poolName;
    }

    public void setSecondaryDest(PrintWriter pw) {
        _secondary = pw;
    }

    public PrintWriter getLogWriter() {
        return _secondary;
    }

    public boolean getConnectionPoolDebug() {
        return Boolean.parseBoolean(Config.getProperty("false", DEBUG_PROPERTY));
    }

    public String getDebugConnectionPoolName() {
        return Config.getProperty("", DEBUG_POOL_PROPERTY);
    }

    /** Logs message msgId of the bundle at the level given. */
    public void log(int msgId, int level, String[] args) {
        JournalLogProducer p = producer();
        if (p != null) {
            p.logEntry(WmConnectionBundle.class.getName(), PRODUCT_ID, MAJOR_CODE, msgId, level, null, args, true);
        }
        writeSecondary(buildResourceBundleString(msgId, args), null);
    }

    public void reportError(Throwable t) {
        reportError(t, 9999, new String[] { String.valueOf(t) });
    }

    /** Logs message msgId as an error, with the throwable's trace on the secondary writer. */
    public void reportError(Throwable t, int msgId, String[] args) {
        JournalLogProducer p = producer();
        if (p != null) {
            p.logEntry(WmConnectionBundle.class.getName(), PRODUCT_ID, MAJOR_CODE, msgId, ERROR_LEVEL, null, args, true);
        }
        writeSecondary(buildResourceBundleString(msgId, args), t);
    }

    private void writeSecondary(String msg, Throwable t) {
        PrintWriter pw = _secondary;
        if (pw != null) {
            synchronized (pw) {
                pw.println(msg);
                if (t != null) {
                    t.printStackTrace(pw);
                }
                pw.flush();
            }
        }
    }

    /** Writes a plain (debug) line to the server's journal log. */
    public static void log(String msg) {
        JournalLogProducer p = producer();
        if (p != null) {
            p.logEntry(WmConnectionBundle.class.getName(), PRODUCT_ID, MAJOR_CODE, 9999, 4, null, new Object[] { msg }, true);
        } else {
            System.out.println(msg);
        }
    }

    /** The text of message msgId of WmConnectionBundle with its arguments filled in. */
    public static String buildResourceBundleString(int msgId, String[] args) {
        String key = WmConnectionBundle.PREFIX + msgId;
        try {
            String pattern = ResourceBundle.getBundle(WmConnectionBundle.class.getName()).getString(key);
            return MessageFormat.format(pattern, (Object[]) (args == null ? new String[0] : args));
        } catch (MissingResourceException e) {
            return "[" + PRODUCT_ID + "." + key + "]";
        }
    }

    public static ResourceException genResourceException(int msgId, String[] args) {
        return new ResourceException(buildResourceBundleString(msgId, args), PRODUCT_ID + "." + WmConnectionBundle.PREFIX + msgId);
    }

    /** The name that the log uses for a connection: its class and identity. */
    public static String getConnectionName(ManagedConnection conn) {
        if (conn == null) {
            return "null";
        }
        return conn.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(conn));
    }

    /** The partition (request info) a connection was asked for, or the default partition's name. */
    public static String getPartitionName(ConnectionRequestInfo cri) {
        if (cri == null) {
            try {
                return ResourceBundle.getBundle(WmConnectionBundle.class.getName()).getString(WmConnectionBundle.DEFAULT_PARTITION_NAME);
            } catch (MissingResourceException e) {
                return "<Default>";
            }
        }
        return cri.toString();
    }

    private static JournalLogProducer producer() {
        JournalLogManager m = JournalLog.getManager();
        return m == null ? null : m.createProducer();
    }
}
