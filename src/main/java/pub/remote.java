package pub;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.RemoteConnection;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;
import com.wm.util.security.WmSecureString;


/**
 * Java services of the system package WmPublic (interface pub.remote): services of other servers,
 * named by their remote server aliases in config/remote.cnf.
 */
public final class remote {

    /** The connections of scope GLOBAL, one per alias. */
    private static final Values global = new Values();

    /**
     * Invokes $service on the server of $alias (its host, port, user, password and ssl) over HTTP
     * at its /invoke, with the pipeline's other inputs, and adds the outputs to the pipeline. The
     * other server's session is kept per alias in the caller's session ($scope SESSION, the
     * default) or for this server ($scope GLOBAL); $close true ends it after the call.
     */
    public static void invoke(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "$alias");
        String service = IDataUtil.getString(c, "$service");
        boolean globalScope = "GLOBAL".equalsIgnoreCase(IDataUtil.getString(c, "$scope"));
        boolean close = IDataUtil.getBoolean(c, "$close");
        c.destroy();
        Values server = alias == null ? null : new ValuesRegistry(wm.server.remote.remoteCnf()).getValues(alias);
        if (server == null) {
            throw new ServiceException("Unknown remote server alias: " + alias);
        }
        Session session = InvokeState.getCurrentSession();
        Values kept = globalScope ? global : session == null ? null : sessionConnections(session);
        RemoteConnection rc = kept == null ? null : (RemoteConnection) kept.get(alias);
        if (rc == null) {
            rc = new RemoteConnection();
        }
        Values input = new Values();
        input.copyFrom(Values.use(pipeline));
        for (String key : new String[] {"$alias", "$service", "$scope", "$close"}) {
            input.remove(key);
        }
        try {
            WmSecureString pass = OutboundPasswordManager.retrievePassword(server.getString("handle"));
            Context context = new Context();
            boolean ssl = server.getBoolean("ssl");
            context.connect((ssl ? "https://" : "http://") + server.getString("host") + ":" + server.getString("port"),
                    server.getString("user"), pass == null ? null : pass.toString());
            context.setSessionCookie(Values.use(rc.getIData()).getString("cookie"));
            IData output;
            try {
                output = context.invoke(NSName.create(service), input);
            } finally {
                if (context.getSessionCookie() != null) {
                    Values.use(rc.getIData()).put("cookie", context.getSessionCookie());
                }
            }
            IDataUtil.merge(output, pipeline);
        } catch (Exception e) {
            throw new ServiceException("Remote server alias " + alias + ": " + e.getMessage());
        } finally {
            if (kept != null) {
                if (close) {
                    kept.remove(alias);
                } else {
                    kept.put(alias, rc);
                }
            }
        }
    }

    /** The caller's session's connections by alias ("$rcSession", which the session store keeps). */
    private static Values sessionConnections(Session session) {
        synchronized (session) {
            Values connections = session.getValues("$rcSession");
            if (connections == null) {
                connections = new Values();
                session.put("$rcSession", connections);
            }
            return connections;
        }
    }
}
