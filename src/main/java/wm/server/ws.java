package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.wss.rm.ISReliableMessagingHelper;
import com.wm.app.b2b.server.wss.rm.ReliableMessagingConfigManager;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.util.Values;

/**
 * Services of the server's system package WmRoot (interface wm.server.ws) that the deployer calls:
 * the server's reliable messaging settings, saved and then applied to its web services stack, and
 * its web service endpoint aliases, kept in wsendpoints.cnf.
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

    /**
     * Inputs an endpoint alias as wsendpoints.cnf holds it (alias, description, type, transportType,
     * transportInfo, messageInfo, messageAddressing, reliableMessaging, executeACL): added, or
     * replaced where the alias of that type and transport exists; outputs message.
     */
    public static void addEndpoint(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            WSEndpoint e = WSEndpoint.create(Values.use(pipeline));
            WSEndpointManagerFacade.addEndpoint(e.getAlias(), null, e.getDescription(), e.getEndpointType(), e.getTransportInfo(),
                    e.getMessageInfo(), e.getMessageAddressingProperties(), e.getReliableMessagingConfiguration(), e.getExecuteACL());
            IDataUtil.put(c, "message", "Web service endpoint alias " + e.getAlias() + " saved");
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** Inputs alias, type and transportType: that endpoint alias removed; outputs message. */
    public static void deleteEndpoint(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String alias = IDataUtil.getString(c, "alias");
            boolean deleted = WSEndpointManagerFacade.deleteEndpoint(alias,
                    WSEndpoint.WSEndpointAliasType.valueOf(IDataUtil.getString(c, "type")),
                    WSEndpoint.TransportInfo.TransportType.valueOf(IDataUtil.getString(c, "transportType")));
            IDataUtil.put(c, "message", "Web service endpoint alias " + alias + (deleted ? " deleted" : " does not exist"));
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    private static void applied(IData pipeline, String message) {
        ISReliableMessagingHelper.updateReliableMessagingConfiguration();
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "message", message);
        c.destroy();
    }
}
