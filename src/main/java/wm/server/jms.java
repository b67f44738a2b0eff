package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * Services of the server's system package WmRoot (interface wm.server.jms) that the deployer and
 * the JMS trigger groups call: the JMS connection aliases of this server, kept in config/jms.cnf,
 * and the deletion of a JMS trigger.
 */
public final class jms {

    /** Inputs: the alias's settings (aliasName, associationType, ...); the alias is saved and, when enabled, connected. */
    public static void createConnectionAlias(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        int associationType = IDataUtil.getInt(c, "associationType", -1);
        c.destroy();
        try {
            aliases().createConnectionAlias(associationType, pipeline);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Inputs: the settings of the alias aliasName, which takes them. */
    public static void updateConnectionAlias(IData pipeline) throws ServiceException {
        try {
            aliases().updateConnectionAlias(aliasName(pipeline), pipeline);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Output aliasDataList: the settings and state of each alias (aliasName, ...). */
    public static void getConnectionAliasReport(IData pipeline) {
        IDataUtil.merge(aliases().getAsData(), pipeline);
    }

    /** Input aliasName: the alias removed; output message. */
    public static void deleteConnectionAlias(IData pipeline) throws ServiceException {
        String name = aliasName(pipeline);
        try {
            aliases().deleteConnectionAlias(name);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "message", "JMS connection alias " + name + " deleted");
        c.destroy();
    }

    /** Input triggerName: the JMS trigger stopped and removed from the namespace and its package. */
    public static void deleteJMSTrigger(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "triggerName");
        c.destroy();
        try {
            Namespace.current().deleteNode(NSName.create(name));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    private static RuntimeConfiguration aliases() {
        return JMSSubsystem.getInstance().getRuntimeConfiguration();
    }

    private static String aliasName(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "aliasName");
        c.destroy();
        return name;
    }
}
