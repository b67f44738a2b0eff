package wm.server;

import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.quiesce): the quiesce mode
 * of this server.
 */
public final class quiesce {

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
