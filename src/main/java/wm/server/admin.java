package wm.server;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.CronJob;

import java.io.IOException;

/**
 * Services of the server's system package WmRoot (interface wm.server.admin) that the deployer
 * calls to apply server settings.
 */
public final class admin {

    /** Sets each setting of the input (name: value) and saves config/server.cnf. */
    public static void setSettings(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        while (c.next()) {
            if (c.getValue() instanceof String) {
                Config.setProperty(c.getKey(), (String) c.getValue());
            }
        }
        c.destroy();
        save();
    }

    /**
     * Makes the settings whose input value is "on" the visible extended settings
     * (watt.server.extendedSettingsList, names separated by ";") and saves config/server.cnf.
     */
    public static void setExtendedSettingsVisible(IData pipeline) throws ServiceException {
        StringBuilder list = new StringBuilder();
        IDataCursor c = pipeline.getCursor();
        while (c.next()) {
            if ("on".equals(c.getValue())) {
                list.append(list.length() == 0 ? "" : ";").append(c.getKey());
            }
        }
        c.destroy();
        Config.setProperty("watt.server.extendedSettingsList", list.toString());
        save();
    }

    private static void save() throws ServiceException {
        try {
            Config.save();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /** The stop that shutdown scheduled and that has not run yet; null when none is pending. */
    private static CronJob pendingShutdown;

    /**
     * Stops or restarts the server for the management classes (mon/). Inputs bounce ("yes": restart,
     * Main then exits 42), option ("force": now, "drain": after timeout minutes). The server stops on
     * the scheduler's thread, so that the request is answered; a stop pending before is replaced.
     */
    public static synchronized void shutdown(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        boolean restart = "yes".equals(IDataUtil.getString(c, "bounce"));
        String timeout = IDataUtil.getString(c, "timeout");
        long minutes = "drain".equals(IDataUtil.getString(c, "option")) && timeout != null ? Long.parseLong(timeout.trim()) : 0;
        c.destroy();
        Scheduler.cancelTask(pendingShutdown);
        pendingShutdown = Scheduler.scheduleTask("Server shutdown", () -> Server.shutdown(restart ? "restart requested" : "shutdown requested", restart),
                minutes * 60_000L, 0);
    }

    /** Cancels the stop or restart that shutdown scheduled, if it has not run yet. */
    public static synchronized void cancelPendingShutdown(IData pipeline) {
        Scheduler.cancelTask(pendingShutdown);
        pendingShutdown = null;
    }
}
