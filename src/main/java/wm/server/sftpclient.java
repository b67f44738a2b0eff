package wm.server;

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
}
