package com.wm.app.b2b.ws.util;

import com.zallador.msc.Features;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.util.ServerException;

import java.io.File;

/**
 * Facade of the functionality exposed by {@link WSEndpointManager}.
 */
public class WSEndpointManagerFacade {

    /** Endpoint manager cache */
    private static WSEndpointManager persistEndpointManager = null;

    /** marks if the endpoint manager is intialized */
    private static boolean isInitialized = false;

    /** marks if the server is running in offline mode or not */
    private static boolean isOffline = false;

    /**
     * Initializes {@link WSEndpointManager}.
     * 
     * @throws ServerException
     */
    public static void initializeEndpointManager() throws ServerException {
        // When the WebServices feature is absent, nothing is initialized and
        // persistEndpointManager stays null for the non-iLive methods below.
        if (Features.isAvailable("WebServices")) {
            initializeEndpointManager(Server.getConfDir(), false);
        }
    }

    /**
     * Initializes {@link WSEndpointManager}.
     * 
     * @param serverConfigDir configurations directory
     * @throws ServerException
     */
    public static void initializeEndpointManager(final File serverConfigDir,
                                                 final boolean offline) throws ServerException {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            // In iLive mode this class's own state is left untouched, and isInitialized stays
            // false.
            WSEndpointManagerInMemoryFacade.initializeEndpointManager(serverConfigDir, offline);
            return;
        }

        // Only the first call takes effect. Later calls with another directory or offline flag are
        // ignored and do not reinitialize.
        if (!isInitialized) {
            persistEndpointManager = WSEndpointManager.createWSEndpointManager();
            WSEndpointManagerHelper.initializeEndpointManager(persistEndpointManager,
                                                              serverConfigDir, offline);
            isInitialized = true;
            // Recorded once, at first initialization; getEndpointAsIData passes it on to the
            // helper.
            isOffline = offline;
        }

    }

    /**
     * Returns consumer endpoint based on alias and transport type.
     * 
     * @param alias endpoint alias
     * @param transportType endpoint transport type
     * @return consumer endpoint with given alias and transport type
     * @throws Exception
     */
    public static WSEndpoint getConsumerEndpoint(final String alias,
                                                 final WSEndpoint.TransportInfo.TransportType transportType)
    throws Exception {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            // Each method checks Server.inILive() on every call, so calls go to the in-memory
            // facade whenever that mode is active, whatever happened at initialization.
            return WSEndpointManagerInMemoryFacade.getConsumerEndpoint(alias, transportType);
        }

        // Uses the cached manager; before initialization this passes null to the helper.
        return WSEndpointManagerHelper.getConsumerEndpoint(persistEndpointManager, alias,
                                                           transportType);

    }
    
    /**
     * Returns message addressing endpoint based on alias and transport type.
     * 
     * @param alias endpoint alias
     * @param transportType endpoint transport type
     * @return message addressing endpoint with given alias and transport type
     * @throws Exception
     */
    public static WSEndpoint getMessageAddressingEndpoint(final String alias,
                                                        final WSEndpoint.TransportInfo.TransportType transportType)
    throws Exception {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.getMessageAddressingEndpoint(alias, transportType);
        }

        // Single lookup in the message addressing category, keyed by alias and transport.
        return WSEndpointManagerHelper.getMessageAddressingEndpoint(persistEndpointManager, alias,
                                                                    transportType);

    }


    /**
     * Returns provider endpoint based on alias and transport type.
     * 
     * @param alias endpoint alias
     * @param transportType endpoint transport type
     * @return provider endpoint with given alias and transport type
     * @throws Exception
     */
    public static WSEndpoint getProviderEndpoint(final String alias,
                                                 final WSEndpoint.TransportInfo.TransportType transportType)
    throws Exception {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.getProviderEndpoint(alias, transportType);
        }

        return WSEndpointManagerHelper.getProviderEndpoint(persistEndpointManager, alias,
                                                           transportType);

    }

    /**
     * Returns an endpoint with the given alias, endpoint alias type and transport.
     * 
     * @param alias alias to search endpoint
     * @param endpointType endpoint alias type (either {@link WSEndpointAliasType#PROVIDER} or
     *            {@link WSEndpointAliasType#CONSUMER} or
     *            {@link WSEndpointAliasType#MESSAGE_ADDRESSING})
     * @param transportType endpoint transport type
     * @return Returns an endpoint with the given alias and transport if type is known.
     */
    public static WSEndpoint getEndpoint(final String alias,
                                         final WSEndpoint.WSEndpointAliasType endpointType,
                                         final WSEndpoint.TransportInfo.TransportType transportType)
    throws Exception {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.getEndpoint(alias, endpointType, transportType);
        }

        // Generic form of the three typed lookups; endpointType selects provider, consumer or
        // message addressing.
        return WSEndpointManagerHelper.getEndpoint(persistEndpointManager, alias, endpointType,
                                                   transportType);
    }

    /**
     * Checks whether the endpoint exists or not.
     * 
     * @param alias endpoint alias
     * @param endpointType endpoint alias type (either {@link WSEndpointAliasType#PROVIDER} or
     *            {@link WSEndpointAliasType#CONSUMER} or
     *            {@link WSEndpointAliasType#MESSAGE_ADDRESSING})
     * @param transportType endpoint transport
     * @return true, if the alias exists false otherwise
     */
    public static boolean endpointExists(final String alias,
                                         final WSEndpoint.WSEndpointAliasType endpointType,
                                         final WSEndpoint.TransportInfo.TransportType transportType) {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.endpointExists(alias, endpointType, transportType);
        }

        // Does not declare Exception, unlike the lookups, so callers can use it as a plain check.
        return WSEndpointManagerHelper.endpointExists(persistEndpointManager, alias, endpointType,
                                                      transportType);

    }

    /**
     * Returns list of consumer endpoints as array of WSEndpoint based on transport type.
     * 
     * @param transportType endpoint transport type
     * @return list of consumer endpoints as array of WSEndpoint based on transport type
     * @throws Exception
     */
    public static WSEndpoint[] listConsumerEndpoints(final WSEndpoint.TransportInfo.TransportType transportType)
    throws Exception {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.listConsumerEndpoints(transportType);
        }

        return WSEndpointManagerHelper.listConsumerEndpoints(persistEndpointManager, transportType);

    }
    
    /**
     * Returns list of message addressing endpoints as array of WSEndpoint based on transport type.
     * 
     * @param transportType endpoint transport type
     * @return list of message addressing endpoints as array of WSEndpoint based on transport type
     * @throws Exception
     */
    public static WSEndpoint[] listMessageAddressingEndpoints(final WSEndpoint.TransportInfo.TransportType transportType)
    throws Exception {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.listMessageAddressingEndpoints(transportType);
        }

        // Differs from listMsgAddressingEndpoints only in which helper method it reaches; both
        // take the same transport filter.
        return WSEndpointManagerHelper.listMessageAddressingEndpoints(persistEndpointManager, transportType);

    }


    /**
     * Returns list of provider endpoints as array of WSEndpoint based on transport type.
     * 
     * @param transportType endpoint transport type
     * @return list of provider endpoints as array of WSEndpoint based on transport type
     * @throws Exception
     */
    public static WSEndpoint[] listProviderEndpoints(final WSEndpoint.TransportInfo.TransportType transportType)
    throws Exception {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.listProviderEndpoints(transportType);
        }

        return WSEndpointManagerHelper.listProviderEndpoints(persistEndpointManager, transportType);

    }

    /**
     * Returns list of message addressing provider endpoints as array of WSEndpoint based on
     * transport type.
     * 
     * @param transportType endpoint transport type
     * @return list of message addressing provider endpoints as array of WSEndpoint based on
     *         transport type
     * @throws Exception
     */
    public static WSEndpoint[] listMsgAddressingEndpoints(final WSEndpoint.TransportInfo.TransportType transportType)
    throws Exception {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.listMsgAddressingEndpoints(transportType);
        }

        return WSEndpointManagerHelper.listMsgAddressingEndpoints(persistEndpointManager,
                                                                  transportType);

    }

    /**
     * Returns all endpoints based on endpoint alias type and transport.
     * 
     * @param endpointType WSEndpointAliasType type
     * @param transportType TransportType
     * @return all endpoints based on Endpoint AliasType and TransportType
     */
    public static WSEndpoint[] listEndpoints(final WSEndpoint.WSEndpointAliasType endpointType,
                                             final WSEndpoint.TransportInfo.TransportType transportType) throws Exception {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.listEndpoints(endpointType, transportType);
        }

        return WSEndpointManagerHelper.listEndpoints(persistEndpointManager, endpointType,
                                                     transportType);

    }

    /**
     * Updates the endpoint, creates new if does not exist.
     * 
     * @param alias endpoint alias
     * @param oldAlias original alias
     * @param description description of endpoint
     * @param endpointType endpoint alias type (either {@link WSEndpointAliasType#PROVIDER} or
     *            {@link WSEndpointAliasType#CONSUMER} or
     *            {@link WSEndpointAliasType#MESSAGE_ADDRESSING})
     * @param tInfo TransportInfo
     * @param mInfo MessageInfo
     * @param messageAddressingProperties MessageAddressingProperties
     * @param rmInfo ReliableMessagingConfiguration
     * @param executeACL executeACL to be set to the endpoint
     * @return endpoint which is added.
     */
    public static WSEndpoint addEndpoint(final String alias,
                                         final String oldAlias,
                                         final String description,
                                         final WSEndpoint.WSEndpointAliasType endpointType,
                                         final WSEndpoint.TransportInfo tInfo,
                                         final WSEndpoint.MessageInfo mInfo,
                                         final WSEndpoint.MessageAddressingProperties messageAddressingProperties,
                                         final ReliableMessagingConfiguration rmInfo,
                                         final String executeACL)
    throws Exception {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.addEndpoint(alias, oldAlias, description,
                                                               endpointType, tInfo, mInfo,
                                                               messageAddressingProperties, rmInfo, executeACL);
        }

        // oldAlias is passed through so the helper can treat the call as a rename of an existing
        // endpoint rather than a new one.
        return WSEndpointManagerHelper.addEndpoint(persistEndpointManager, alias, oldAlias,
                                                   description, endpointType, tInfo, mInfo, messageAddressingProperties, rmInfo,
                                                   executeACL);

    }

    /**
     * Deletes the endpoint for specified alias.
     * 
     * @param alias alias name
     * @param endpointType Consumer or Provider
     * @param transportType Transport Type
     * @return <true>, if the endpoint is deleted<false>, otherwise
     */
    public static boolean deleteEndpoint(final String alias,
                                         final WSEndpoint.WSEndpointAliasType endpointType,
                                         final WSEndpoint.TransportInfo.TransportType transportType)
    throws Exception {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.deleteEndpoint(alias, endpointType, transportType);
        }

        // The result is the helper's answer on whether an endpoint with this alias, type and
        // transport was removed.
        return WSEndpointManagerHelper.deleteEndpoint(persistEndpointManager, alias, endpointType,
                                                      transportType);

    }

    /**
     * Transforms the endpoint into IData object and returns it to caller.
     * 
     * @param endpoint endpoint to transform
     * @return endpoint as {@link IData} object
     */
    public static IData getEndpointAsIData(WSEndpoint endpoint) {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.getEndpointAsIData(endpoint);
        }

        // The offline flag from first initialization is passed in, so the IData output reflects
        // that mode.
        return WSEndpointManagerHelper.getEndpointAsIData(endpoint, isOffline);

    }
    

    /**
     * Updates the jms destination and associated webservice deployment information when 
     * a jms trigger is added/removed for the alias.
     * 
     * @param alias broker alias associated with the jms trigger
     * @param endpointTriggerData Endpoint trigger information
     */
    public static void updateJMSEndpointInfo(String alias, IData endpointTriggerData) {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            WSEndpointManagerInMemoryFacade.updateJMSEndpointInfo(alias, endpointTriggerData);
            return;
        }

        // Runs when a JMS trigger is added or removed for the alias, so destinations and
        // deployment data follow the trigger set.
        WSEndpointManagerHelper.updateJMSEndpointInfo(persistEndpointManager, alias,
                                                      endpointTriggerData);
    }


    /**
     * Redeploy WSDs which has endpoint using the alias for the given transport
     * 
     * @param alias alias whose associated WSD is to be redeployed
     * @param transport transport for the given alias
     */
    public static void redeployWSD(final String alias, final String transport) {

        // If its in iLive then delegate the function to InMemory handler
        if (Server.inILive()) {
            WSEndpointManagerInMemoryFacade.redeployWSD(alias, transport);
            return;
        }

        // Unlike the other calls, no endpoint manager is passed; only the alias and transport pick
        // which WSDs are redeployed.
        WSEndpointManagerHelper.redeployWSD(alias, transport);

    }
}
