package com.wm.app.b2b.ws.util;

import com.wm.util.ServerException;
import com.wm.data.IData;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;

import java.io.File;

/** The endpoint alias operations of a server that keeps its aliases in memory only. */
public class WSEndpointManagerInMemoryFacade
{
    private static WSEndpointManager manager;
    private static boolean initialized;

    public static synchronized void initializeEndpointManager(File serverConfigDir, boolean offline) throws ServerException
    {
        if (!initialized) {
            if (manager == null) manager = WSEndpointManager.createWSEndpointManager();
            initialized = true;
            // the aliases kept on disk are read, but changes stay in memory
            WSEndpointManagerHelper.initializeEndpointManager(manager, serverConfigDir, offline);
            WSEndpointManagerHelper.initializeEndpointManager(manager, null, offline);
        }
    }

    private static synchronized WSEndpointManager mgr()
    {
        if (manager == null) manager = WSEndpointManager.createWSEndpointManager();
        return manager;
    }

    public static WSEndpoint getConsumerEndpoint(String alias, WSEndpoint.TransportInfo.TransportType t)
    {
        return WSEndpointManagerHelper.getConsumerEndpoint(mgr(), alias, t);
    }

    public static WSEndpoint getMessageAddressingEndpoint(String alias, WSEndpoint.TransportInfo.TransportType t)
    {
        return WSEndpointManagerHelper.getMessageAddressingEndpoint(mgr(), alias, t);
    }

    public static WSEndpoint getProviderEndpoint(String alias, WSEndpoint.TransportInfo.TransportType t)
    {
        return WSEndpointManagerHelper.getProviderEndpoint(mgr(), alias, t);
    }

    public static WSEndpoint getEndpoint(String alias, WSEndpoint.WSEndpointAliasType type, WSEndpoint.TransportInfo.TransportType t)
    {
        return WSEndpointManagerHelper.getEndpoint(mgr(), alias, type, t);
    }

    public static boolean endpointExists(String alias, WSEndpoint.WSEndpointAliasType type, WSEndpoint.TransportInfo.TransportType t)
    {
        return WSEndpointManagerHelper.endpointExists(mgr(), alias, type, t);
    }

    public static WSEndpoint[] listConsumerEndpoints(WSEndpoint.TransportInfo.TransportType t)
    {
        return WSEndpointManagerHelper.listConsumerEndpoints(mgr(), t);
    }

    public static WSEndpoint[] listMessageAddressingEndpoints(WSEndpoint.TransportInfo.TransportType t)
    {
        return WSEndpointManagerHelper.listMessageAddressingEndpoints(mgr(), t);
    }

    public static WSEndpoint[] listProviderEndpoints(WSEndpoint.TransportInfo.TransportType t)
    {
        return WSEndpointManagerHelper.listProviderEndpoints(mgr(), t);
    }

    public static WSEndpoint[] listMsgAddressingEndpoints(WSEndpoint.TransportInfo.TransportType t)
    {
        return WSEndpointManagerHelper.listMsgAddressingEndpoints(mgr(), t);
    }

    public static WSEndpoint[] listEndpoints(WSEndpoint.WSEndpointAliasType type, WSEndpoint.TransportInfo.TransportType t)
    {
        return WSEndpointManagerHelper.listEndpoints(mgr(), type, t);
    }

    public static WSEndpoint addEndpoint(String alias, String oldAlias, String description, WSEndpoint.WSEndpointAliasType type,
            WSEndpoint.TransportInfo tInfo, WSEndpoint.MessageInfo mInfo, WSEndpoint.MessageAddressingProperties map,
            ReliableMessagingConfiguration rmInfo, String executeACL) throws Exception
    {
        return WSEndpointManagerHelper.addEndpoint(mgr(), alias, oldAlias, description, type, tInfo, mInfo, map, rmInfo, executeACL);
    }

    public static boolean deleteEndpoint(String alias, WSEndpoint.WSEndpointAliasType type, WSEndpoint.TransportInfo.TransportType t) throws Exception
    {
        return WSEndpointManagerHelper.deleteEndpoint(mgr(), alias, type, t);
    }

    public static IData getEndpointAsIData(WSEndpoint endpoint)
    {
        return WSEndpointManagerHelper.getEndpointAsIData(endpoint, false);
    }

    public static void updateJMSEndpointInfo(String alias, IData triggerData)
    {
        WSEndpointManagerHelper.updateJMSEndpointInfo(mgr(), alias, triggerData);
    }

    public static void redeployWSD(String alias, String transport)
    {
        WSEndpointManagerHelper.redeployWSD(alias, transport);
    }
}
