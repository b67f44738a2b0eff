package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.audit.config.AuditConfigRule;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.triggers) that the trigger
 * dispatcher calls: the suspension of a trigger and the resource monitoring services after which
 * the resource monitor resumes a suspended trigger.
 */
public final class triggers {

    /**
     * Suspends (true) or resumes the retrieval and the processing of each trigger of
     * triggerNameList through its facade; persistChange saves the new state with the trigger.
     */
    public static void suspendTrigger(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String[] names = IDataUtil.getStringArray(c, "triggerNameList");
            boolean persist = IDataUtil.getBoolean(c, "persistChange");
            String retrieval = IDataUtil.getString(c, "retrievalSuspend");
            String processing = IDataUtil.getString(c, "processingSuspend");
            for (int i = 0; names != null && i < names.length; i++) {
                TriggerFacade facade = new TriggerFacade(names[i]);
                if (retrieval != null) {
                    facade.setRetrievalSuspended(Boolean.parseBoolean(retrieval), persist);
                }
                if (processing != null) {
                    facade.setProcessingSuspended(Boolean.parseBoolean(processing), persist);
                }
            }
        } finally {
            c.destroy();
        }
    }

    /** isAvailable: whether the document history database (the pool of its function) is there. */
    public static void monitorHistoryDB(IData pipeline) {
        available(pipeline, MessageHistoryJDBCHandler.IDR_ALIAS);
    }

    /** isAvailable: whether the audit subsystem's database (the pool of ISCoreAudit) is there. */
    public static void monitorAuditSubsystemDB(IData pipeline) {
        available(pipeline, AuditConfigurator.ISCOREAUDIT_DSNAME);
    }

    private static void available(IData pipeline, String function) {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "isAvailable", String.valueOf(AuditConfigRule.isDatabaseAvailable(function)));
        c.destroy();
    }
}
