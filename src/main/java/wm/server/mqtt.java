package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.RuntimeConfiguration;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.mqtt) that the deployer
 * calls: the MQTT connection aliases of this server, kept in the config/commonmessaging.cnf of
 * their package.
 */
public final class mqtt {

    /** Inputs: the alias's settings (name, type, package, host, ...); an alias without type is an MQTT 3 one, as the loader takes it. */
    public static void createConnectionAlias(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String type = IDataUtil.getString(c, "type");
        c.destroy();
        try {
            aliases().createConnectionAlias(ConnectionAlias.ConnectionType.value(type, ConnectionAlias.ConnectionType.MQTT3), pipeline);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Inputs: the settings of the alias name, which takes them (a disabled alias only). */
    public static void updateConnectionAlias(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "name");
        c.destroy();
        try {
            aliases().updateConnectionAlias(name, pipeline);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Output aliasDataList: the settings and state of each alias (name, ...). */
    public static void getConnectionAliasReport(IData pipeline) {
        IDataUtil.merge(aliases().getAsData(), pipeline);
    }

    private static RuntimeConfiguration aliases() {
        return CommonMessagingSubsystem.getInstance().getRuntimeConfiguration();
    }
}
