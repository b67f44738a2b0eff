package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.wss.rm.ISReliableMessagingHelper;
import com.wm.app.b2b.server.wss.rm.ReliableMessagingConfigManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services of the server's system package WmRoot (interface wm.server.ws) that the deployer calls:
 * the server's reliable messaging settings, saved and then applied to its web services stack.
 */
public final class ws {

    /** Inputs the settings (retransmissionInterval, storageType and the rest): saved and applied; outputs message. */
    public static void setReliableMessagingConfiguration(IData pipeline) throws ServiceException {
        try {
            ReliableMessagingConfigManager.getInstance().setReliableMessagingConfiguration(IDataUtil.clone(pipeline));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        applied(pipeline, "Reliable messaging settings saved");
    }

    /** The saved settings dropped, the default ones applied; outputs message. */
    public static void deleteReliableMessagingConfiguration(IData pipeline) throws ServiceException {
        try {
            ReliableMessagingConfigManager.getInstance().deleteReliableMessagingConfiguration();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        applied(pipeline, "Reliable messaging settings reset to the defaults");
    }

    private static void applied(IData pipeline, String message) {
        ISReliableMessagingHelper.updateReliableMessagingConfiguration();
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "message", message);
        c.destroy();
    }
}
