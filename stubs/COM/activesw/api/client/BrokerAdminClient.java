/*
 * Stand-in for the Broker client library's BrokerAdminClient (COM.activesw.api.client), which no
 * public registry serves. Like BrokerClient here, it cannot connect: construction fails with a
 * BrokerException of code BrokerException.NO_BROKER.
 */
package COM.activesw.api.client;

public class BrokerAdminClient extends BrokerClient {

    public BrokerAdminClient(String brokerHost, String brokerName, String clientId, String clientGroup,
            String appName, BrokerConnectionDescriptor desc) throws BrokerException {
        super(brokerHost, brokerName, clientId, clientGroup, appName, desc);
    }

    /**
     * Every admin call in this stub throws the not-connected exception, whereas the real client
     * runs the operation on the Broker over its connection.
     */
    public String[] getClientGroupCanSubscribeList(String clientGroup) throws BrokerException {
        throw notConnected();
    }

    public void setClientGroupCanSubscribeList(String clientGroup, String[] eventTypeNames) throws BrokerException {
        throw notConnected();
    }

    public String[] getClientGroupCanPublishList(String clientGroup) throws BrokerException {
        throw notConnected();
    }

    public void setClientGroupCanPublishList(String clientGroup, String[] eventTypeNames) throws BrokerException {
        throw notConnected();
    }

    public String[] getClientIdsByClientGroup(String clientGroup) throws BrokerException {
        throw notConnected();
    }

    public BrokerClientInfo getClientInfoById(String clientId) throws BrokerException {
        throw notConnected();
    }

    public BrokerClientInfo[] getClientInfosById(String[] clientIds) throws BrokerException {
        throw notConnected();
    }

    public BrokerEvent getClientInfosetById(String clientId) throws BrokerException {
        throw notConnected();
    }

    public String[] getEventTypeNames() throws BrokerException {
        throw notConnected();
    }

    public String[] getClientIds() throws BrokerException {
        throw notConnected();
    }

    public void createClient(String clientId, String clientGroup, String appName, boolean sharedState,
            int sharedStateOrdering, boolean priorityOrdering) throws BrokerException {
        throw notConnected();
    }

    public void destroyClientById(String clientId) throws BrokerException {
        throw notConnected();
    }

    public void createEventType(String eventTypeName) throws BrokerException {
        throw notConnected();
    }

    public void destroyEventType(String eventTypeName) throws BrokerException {
        throw notConnected();
    }

    public void destroyEventType(String eventTypeName, boolean force) throws BrokerException {
        throw notConnected();
    }

    public BrokerAdminTypeDef getEventAdminTypeDef(String eventTypeName) throws BrokerException {
        throw notConnected();
    }

    public void setEventAdminTypeDef(BrokerAdminTypeDef typeDef) throws BrokerException {
        throw notConnected();
    }

    public void setEventTypeInfoset(String eventTypeName, String infosetName, BrokerEvent infoset) throws BrokerException {
        throw notConnected();
    }

    public BrokerEvent getEventTypeInfoset(String eventTypeName, String infosetName) throws BrokerException {
        throw notConnected();
    }

    public String[] getClientIdsWhichAreSubscribed(String eventTypeName) throws BrokerException {
        throw notConnected();
    }

    public BrokerAdminTypeDef[] getEventAdminTypeDefs(String[] eventTypeNames) throws BrokerException {
        throw notConnected();
    }
}
