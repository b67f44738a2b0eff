package wm.server;

import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeConstants;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.util.List;

/**
 * Services of the server's system package WmRoot (interface wm.server.quiesce): the administrator
 * takes the server quiet, with only its quiesce port open, and back to active, and saves the quiesce settings.
 */
public final class quiesce {

    /** Quiesces the server, waiting up to "timeout" minutes for running services; "reports" of the parts quiesced. */
    public static void setQuiesceMode(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        reports(c, QuiesceModeManager.getInstance().goQuiet(IDataUtil.getInt(c, "timeout", 0)));
        c.destroy();
    }

    /** Brings the quiesced server back to active mode; "reports" of the parts resumed. */
    public static void setActiveMode(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        reports(c, QuiesceModeManager.getInstance().goActive());
        c.destroy();
    }

    /** Makes the port of "portAlias" the quiesce port (none when empty) and saves it; "success" tells whether the port may be one. */
    public static void setQuiescePort(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "success", String.valueOf(QuiesceModeManager.getInstance().setQuiescePort(IDataUtil.getString(c, "portAlias"))));
        c.destroy();
    }

    /** "mode": ACTIVE or QUIESCE. */
    public static void getCurrentMode(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "mode", QuiesceModeManager.getInstance().isQuiesceMode() ? QuiesceModeConstants.MODE_QUIESCE : QuiesceModeConstants.MODE_ACTIVE);
        c.destroy();
    }

    /** The quiesce port: its "portAlias", the listener's key ("quiesceport") and "package", where a listener has the alias. */
    public static void getQuiescePort(IData pipeline) {
        QuiesceModeManager q = QuiesceModeManager.getInstance();
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, QuiesceModeConstants.PORT_ALIAS, q.getQuiescePortAlias());
        IDataUtil.put(c, QuiesceModeConstants.QUIESCE_PORT, q.getQuiescePort());
        IDataUtil.put(c, QuiesceModeConstants.QUIESCE_PACKAGE, q.getQuiescePortPackage());
        c.destroy();
    }

    private static void reports(IDataCursor c, List<QuiesceAssetHandlerReport> reports) {
        if (reports != null) {
            IDataUtil.put(c, "reports", reports.stream().map(String::valueOf).toArray(String[]::new));
        }
    }

    /**
     * Inputs portAlias (the quiesce port; "" for none), systemTasksDisabled, auditingDisabled,
     * alertingDisabled and statisticsDataCollectorDisabled: the quiesce settings saved; outputs
     * status ("0", or "1" when the port cannot be the quiesce port) and message.
     */
    public static void setQuiesceConfig(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "portAlias");
        boolean done = QuiesceModeManager.getInstance().setQuiesceConfig(alias == null ? "" : alias,
                IDataUtil.getBoolean(c, "systemTasksDisabled"), IDataUtil.getBoolean(c, "auditingDisabled"),
                IDataUtil.getBoolean(c, "alertingDisabled"), IDataUtil.getBoolean(c, "statisticsDataCollectorDisabled"));
        IDataUtil.put(c, "status", done ? "0" : "1");
        IDataUtil.put(c, "message", done ? "Quiesce settings saved" : "Port " + alias + " cannot be the quiesce port");
        c.destroy();
    }
}
