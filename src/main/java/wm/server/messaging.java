package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.messaging) that the health
 * indicators and the deployer call: the messaging connection aliases of the dispatcher, kept in
 * config/messaging.cnf.
 */
public final class messaging {

    /**
     * Input type (optional): only the aliases of that type. Output aliasDataList: the settings and
     * state of each alias (aliasName, type, enabled, connected, ...).
     */
    public static void getConnectionAliasReport(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            RuntimeConfiguration aliases = DispatchFacade.getRuntimeConfigurationIfNotNull();
            String type = IDataUtil.getString(c, "type");
            if (type == null) {
                IDataUtil.merge(aliases.getAsData(), pipeline);
            } else {
                String[] names = aliases.getConnectionAliasList(ConnectionAlias.TYPE.value(type));
                IData[] list = new IData[names.length];
                for (int i = 0; i < names.length; i++) {
                    list[i] = aliases.getAsData(names[i]);
                }
                IDataUtil.put(c, "aliasDataList", list);
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** Input alias: the alias removed (not the default one); output message. */
    public static void deleteConnectionAlias(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String name = IDataUtil.getString(c, "alias");
            DispatchFacade.getRuntimeConfigurationIfNotNull().deleteConnectionAlias(name);
            IDataUtil.put(c, "message", "Messaging connection alias " + name + " deleted");
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }
}
