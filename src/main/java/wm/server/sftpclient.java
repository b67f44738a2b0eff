package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.sftpclient) that the
 * deployer calls: the SFTP server and user aliases of this server's SFTP client, when it runs.
 */
public final class sftpclient {

    /** Output SFTPServerAliases: one record per server alias. */
    public static void listServerAliases(IData pipeline) {
        SFTPClientManager m = SFTPClientManager.getInstance();
        if (m != null) {
            IDataCursor c = pipeline.getCursor();
            IDataUtil.put(c, "SFTPServerAliases", m.listServerAliases());
            c.destroy();
        }
    }

    /** Output SFTPUserAliases: one record per user alias. */
    public static void listUserAliases(IData pipeline) {
        SFTPClientManager m = SFTPClientManager.getInstance();
        if (m != null) {
            IDataCursor c = pipeline.getCursor();
            IDataUtil.put(c, "SFTPUserAliases", m.listUserAliases());
            c.destroy();
        }
    }

    /** Inputs: the server alias's settings (alias, hostName, port, hostKeyLocation, ...); a new server alias. */
    public static void createServerAlias(IData pipeline) throws ServiceException {
        run(m -> m.addServerAlias(pipeline));
    }

    /** Inputs: the settings of the server alias "alias", which takes them. */
    public static void updateServerAlias(IData pipeline) throws ServiceException {
        run(m -> m.updateServerAlias(pipeline));
    }

    /** Input alias: the server alias removed; output message. */
    public static void deleteServerAlias(IData pipeline) throws ServiceException {
        run(m -> m.deleteServerAlias(pipeline));
        deleted(pipeline, "SFTP server alias ");
    }

    /** Inputs: the user alias's settings (alias, sftpServerAlias, userName, authenticationType, ...); a new user alias. */
    public static void createUserAlias(IData pipeline) throws ServiceException {
        run(m -> m.createUserAlias(pipeline));
    }

    /** Inputs: the settings of the user alias "alias", which takes them. */
    public static void updateUserAlias(IData pipeline) throws ServiceException {
        run(m -> m.updateUserAlias(pipeline));
    }

    /** Input alias: the user alias removed; output message. */
    public static void removeUserAlias(IData pipeline) throws ServiceException {
        run(m -> m.removeUserAlias(pipeline));
        deleted(pipeline, "SFTP user alias ");
    }

    /** Does the work on the client's manager; its failure is the service's. */
    private static void run(Work work) throws ServiceException {
        try {
            work.run(SFTPClientManager.getInstance());
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    private interface Work {
        void run(SFTPClientManager m) throws Exception;
    }

    private static void deleted(IData pipeline, String what) {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "message", what + IDataUtil.getString(c, "alias") + " deleted");
        c.destroy();
    }
}
