/*
 * Static operations on endpoint aliases that take the WSEndpointManager to act on as an argument
 * and forward to it. Each operation has its own answer for a null manager: lookups give null,
 * false or an empty array, a delete gives false and an add throws. The typed getters and listers
 * only fix the alias type and pass through to getEndpoint or listEndpoints. The class keeps no
 * state of its own; redeployWSD works on the namespace's descriptors instead of the manager.
 */
package com.wm.app.b2b.ws.util;

import com.wm.app.b2b.server.Server;
import com.wm.util.ServerException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.data.IData;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;

import java.io.File;
import java.io.IOException;

/** The endpoint alias operations of WSEndpointManagerFacade on a given manager. */
public class WSEndpointManagerHelper
{
    /**
     * An IOException from the manager's initialize becomes a ServerException with the same message
     * and the IOException as its cause, so callers handle one checked type.
     */
    public static void initializeEndpointManager(WSEndpointManager mgr, File serverConfigDir, boolean offline) throws ServerException
    {
        try {
            mgr.initialize(serverConfigDir, offline);
        } catch (IOException e) {
            throw new ServerException(e.getMessage(), e);
        }
    }

    /**
     * The three typed getters fix the alias type and defer to getEndpoint, so they share its
     * null-manager answer.
     */
    public static WSEndpoint getConsumerEndpoint(WSEndpointManager mgr, String alias, WSEndpoint.TransportInfo.TransportType transportType)
    {
        return getEndpoint(mgr, alias, WSEndpoint.WSEndpointAliasType.CONSUMER, transportType);
    }

    public static WSEndpoint getMessageAddressingEndpoint(WSEndpointManager mgr, String alias, WSEndpoint.TransportInfo.TransportType transportType)
    {
        return getEndpoint(mgr, alias, WSEndpoint.WSEndpointAliasType.MESSAGE_ADDRESSING, transportType);
    }

    public static WSEndpoint getProviderEndpoint(WSEndpointManager mgr, String alias, WSEndpoint.TransportInfo.TransportType transportType)
    {
        return getEndpoint(mgr, alias, WSEndpoint.WSEndpointAliasType.PROVIDER, transportType);
    }

    public static WSEndpoint getEndpoint(WSEndpointManager mgr, String alias, WSEndpoint.WSEndpointAliasType type,
            WSEndpoint.TransportInfo.TransportType transportType)
    {
        // With no manager the lookup answers null, the same as for an alias that is not found.
        return mgr == null ? null : mgr.getEndpoint(alias, type, transportType);
    }

    public static boolean endpointExists(WSEndpointManager mgr, String alias, WSEndpoint.WSEndpointAliasType type,
            WSEndpoint.TransportInfo.TransportType transportType)
    {
        // The && stops at a null manager and answers false without calling it.
        return mgr != null && mgr.endpointExists(alias, type, transportType);
    }

    /**
     * The typed listers fix the alias type and defer to listEndpoints, so they share its
     * empty-array answer.
     */
    public static WSEndpoint[] listConsumerEndpoints(WSEndpointManager mgr, WSEndpoint.TransportInfo.TransportType transportType)
    {
        return listEndpoints(mgr, WSEndpoint.WSEndpointAliasType.CONSUMER, transportType);
    }

    public static WSEndpoint[] listMessageAddressingEndpoints(WSEndpointManager mgr, WSEndpoint.TransportInfo.TransportType transportType)
    {
        return listEndpoints(mgr, WSEndpoint.WSEndpointAliasType.MESSAGE_ADDRESSING, transportType);
    }

    public static WSEndpoint[] listProviderEndpoints(WSEndpointManager mgr, WSEndpoint.TransportInfo.TransportType transportType)
    {
        return listEndpoints(mgr, WSEndpoint.WSEndpointAliasType.PROVIDER, transportType);
    }

    /** The message addressing aliases that providers use. */
    public static WSEndpoint[] listMsgAddressingEndpoints(WSEndpointManager mgr, WSEndpoint.TransportInfo.TransportType transportType)
    {
        // Queries the same MESSAGE_ADDRESSING type as listMessageAddressingEndpoints, so both
        // return the same list for a given transport.
        return listEndpoints(mgr, WSEndpoint.WSEndpointAliasType.MESSAGE_ADDRESSING, transportType);
    }

    public static WSEndpoint[] listEndpoints(WSEndpointManager mgr, WSEndpoint.WSEndpointAliasType type,
            WSEndpoint.TransportInfo.TransportType transportType)
    {
        // A null manager gives a new empty array rather than null, so callers can loop over the
        // result without a check.
        return mgr == null ? new WSEndpoint[0] : mgr.listEndpoints(type, transportType);
    }

    public static WSEndpoint addEndpoint(WSEndpointManager mgr, String alias, String oldAlias, String description,
            WSEndpoint.WSEndpointAliasType type, WSEndpoint.TransportInfo tInfo, WSEndpoint.MessageInfo mInfo,
            WSEndpoint.MessageAddressingProperties map, ReliableMessagingConfiguration rmInfo, String executeACL) throws Exception
    {
        // Unlike the lookups, which answer null or empty, an add with no manager throws
        // IllegalStateException, so a new alias is never dropped without a sign.
        if (mgr == null) throw new IllegalStateException("The endpoint manager is not initialized");
        return mgr.addEndpoint(alias, oldAlias, description, type, tInfo, mInfo, map, rmInfo, executeACL);
    }

    public static boolean deleteEndpoint(WSEndpointManager mgr, String alias, WSEndpoint.WSEndpointAliasType type,
            WSEndpoint.TransportInfo.TransportType transportType) throws Exception
    {
        // With no manager the delete answers false without calling anything.
        return mgr != null && mgr.deleteEndpoint(alias, type, transportType);
    }

    /** The alias as data; offline, the settings that only a running server has are left out. */
    public static IData getEndpointAsIData(WSEndpoint endpoint, boolean offline)
    {
        if (endpoint == null) return null;
        com.wm.util.Values v = endpoint.getValues();
        // Offline, executeACL is removed from the values that getValues returned, and those same
        // values are the result.
        if (offline) v.remove("executeACL");
        return v;
    }

    /** Keeps the data of the JMS trigger of a JMS provider alias with the alias. */
    public static void updateJMSEndpointInfo(WSEndpointManager mgr, String alias, IData triggerData)
    {
        // A null mgr makes getProviderEndpoint answer null, so this early return also covers a
        // missing manager and mgr is never called while null.
        WSEndpoint e = getProviderEndpoint(mgr, alias, WSEndpoint.TransportInfo.TransportType.JMS);
        if (e == null || e.getJMSEndpointInfo() == null) return;
        // The trigger data goes into the JMS info's values under jmsTriggerData before the manager
        // is given the trigger name.
        e.getJMSEndpointInfo().getValues().put("jmsTriggerData", triggerData);
        try {
            mgr.setJmsTriggerName(alias, e.getJMSEndpointInfo().getJmsTriggerName());
        } catch (IOException ex) {
            // A failure to record the trigger name is logged, not thrown; the trigger data put
            // above stays in place.
            Server.logError(ex);
        }
    }

    /** Deploys again every descriptor with a port that uses alias over transport. */
    public static void redeployWSD(String alias, String transport)
    {
        for (NSWSDescriptor wsd : Namespace.getAllWebServiceDescriptors()) {
            WSBinder[] binders = wsd.getBinders();
            boolean uses = false;
            // The loop stops at the first binder that matches: its port alias or the descriptor's
            // default must equal alias and, unless transport is null, its transport type must
            // equal transport ignoring case. For example alias "a" with transport null matches a
            // port aliased "a" over any transport, while a null alias matches nothing.
            for (int i = 0; binders != null && i < binders.length && !uses; i++) {
                uses = alias != null && alias.equals(binders[i].getPortAliasOrDefault(wsd))
                        && (transport == null || transport.equalsIgnoreCase(binders[i].getTransportType()));
            }
            // Descriptors that use the alias but are not to be registered with Axis are skipped.
            if (!uses || !WSStackDeploymentUtils.shouldRegisterWithAxis(wsd)) continue;
            try {
                // Undeploy runs before deploy; an exception from either is logged and the loop
                // goes on with the next descriptor, so one failing descriptor does not stop the
                // rest.
                WSStackDeploymentUtils.undeployWSDFromAxis(wsd);
                WSStackDeploymentUtils.deployWSDToAxis(wsd);
            } catch (Exception e) {
                Server.logError(e);
            }
        }
    }
}
