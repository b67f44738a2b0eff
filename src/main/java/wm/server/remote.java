package wm.server;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;
import com.wm.util.security.WmSecureString;

import java.io.File;

/**
 * Services of the server's system package WmRoot (interface wm.server.remote) that the deployer
 * calls: the remote server aliases of config/remote.cnf, one record per alias keyed by its name,
 * its password kept as an outbound password under the record's handle (as the dynamic variables
 * keep it). Also wm.server:ping, whose node names this class.
 */
public final class remote {

    /** The remote server aliases: config/remote.cnf. */
    public static File remoteCnf() {
        return new File(Server.getConfDir(), "remote.cnf");
    }

    /** Inputs alias, host, port, user, pass and the alias's other settings: the alias added or replaced. */
    public static void addServer(IData pipeline) throws ServiceException {
        saveAlias(remoteCnf(), ".remote.server.", pipeline);
    }

    /** Input alias: the alias and its password removed. */
    public static void deleteServer(IData pipeline) throws ServiceException {
        deleteAlias(remoteCnf(), pipeline);
    }

    /** Input alias; output exists. */
    public static void aliasExists(IData pipeline) {
        aliasExists(remoteCnf(), pipeline);
    }

    /** wm.server:ping: the server is up; output date. */
    public static void ping(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "date", new java.util.Date().toString());
        c.destroy();
    }

    /** saveAlias of the pipeline's alias, its password under the outbound password handle of the infix and the alias. */
    public static void saveAlias(File file, String infix, IData pipeline) throws ServiceException {
        String alias = Values.use(pipeline).getString("alias");
        saveAlias(file, alias, OutboundPasswordManager.ADMIN_HANDLE_PREFIX + infix + alias, pipeline);
    }

    /**
     * Stores the pipeline's settings (all but pass, and the deployer's action) as the record of the
     * alias in the file, with pass under the handle; outputs status SUCCESS.
     */
    public static void saveAlias(File file, String alias, String handle, IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            Values record = new Values();
            record.copyFrom(Values.use(pipeline));
            String pass = (String) record.remove("pass");
            record.remove("action");
            OutboundPasswordManager.storePassword(handle, new WmSecureString(pass == null ? new char[0] : pass.toCharArray()));
            record.put("handle", handle);
            ValuesRegistry aliases = new ValuesRegistry(file);
            aliases.put(alias, record);
            aliases.save();
            IDataUtil.put(c, "status", "SUCCESS");
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** Removes the record of the pipeline's alias from the file, and its password; false when the file holds no such alias. */
    public static boolean deleteAlias(File file, IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            ValuesRegistry aliases = new ValuesRegistry(file);
            String alias = IDataUtil.getString(c, "alias");
            Values record = aliases.getValues(alias);
            if (record != null) {
                aliases.remove(alias);
                aliases.save();
                if (record.getString("handle") != null) {
                    OutboundPasswordManager.removePassword(record.getString("handle"));
                }
            }
            return record != null;
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** Outputs exists: whether the file holds the pipeline's alias. */
    public static void aliasExists(File file, IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "exists", new ValuesRegistry(file).getValues(IDataUtil.getString(c, "alias")) != null);
        c.destroy();
    }
}
