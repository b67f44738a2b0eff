package wm.server.security;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.ServerException;

/**
 * Services of the server's system package WmRoot (interface wm.server.security.keystore) that the
 * server calls by name: the keystore and truststore aliases, kept in config/security/keystore.
 */
public final class keystore {

    /** Removes the keystore alias "keyStoreName", or the truststore alias where "type" is "trust". */
    public static void deleteStore(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "keyStoreName");
        String type = IDataUtil.getString(c, "type");
        c.destroy();
        try {
            if ("trust".equals(type)) {
                ISKeyStoreManager.getInstance().deleteTrustStore(name);
            } else {
                ISKeyStoreManager.getInstance().deleteKeyStore(name);
            }
        } catch (ServerException e) {
            throw new ServiceException(e);
        }
    }
}
