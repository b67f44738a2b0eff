package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.jndi) that the deployer
 * calls: the JNDI aliases of this server.
 */
public final class jndi {

    /** Output aliasDataAry: one record per JNDI alias, as JNDIConfigurationManager gives them. */
    public static void getJNDIAliasData(IData pipeline) throws ServiceException {
        try {
            IDataUtil.merge(JNDIConfigurationManager.getInstance().getAllAsData(), pipeline);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
