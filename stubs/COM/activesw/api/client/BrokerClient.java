/*
 * Stand-in for the Broker client library's BrokerClient (COM.activesw.api.client), which no
 * public registry serves. No Broker can be had here, so every connect (newOrReconnect,
 * reconnect, the constructors) fails with a BrokerException of code BrokerException.NO_BROKER,
 * which the callers treat as "Broker unavailable"; a client object therefore never exists.
 */
package COM.activesw.api.client;

import java.util.Locale;

public class BrokerClient {

    protected final String brokerHost;
    protected final String brokerName;
    protected final String clientId;

    public BrokerClient(String brokerHost, String brokerName, String clientId, String clientGroup,
            String appName, BrokerConnectionDescriptor desc) throws BrokerException {
        this.brokerHost = brokerHost;
        this.brokerName = brokerName;
        this.clientId = clientId;
        throw BrokerException.unreachable(brokerHost, brokerName);
    }

    /**
     * The real method creates a new client or reconnects an existing one; here it only calls the
     * constructor, which always throws.
     */
    public static BrokerClient newOrReconnect(String brokerHost, String brokerName, String clientId,
            String clientGroup, String appName, BrokerConnectionDescriptor desc) throws BrokerException {
        return new BrokerClient(brokerHost, brokerName, clientId, clientGroup, appName, desc);
    }

    public static BrokerClient reconnect(String brokerHost, String brokerName, String clientId,
            BrokerConnectionDescriptor desc) throws BrokerException {
        throw BrokerException.unreachable(brokerHost, brokerName);
    }

    /** Every operation of a client needs its connection, which this stand-in never has. */
    protected BrokerException notConnected() {
        return new BrokerInvalidClientException("Client \"" + clientId + "\" is not connected to Broker \""
                + brokerName + "\" on " + brokerHost);
    }

    /**
     * Throws instead of registering, so no connection callback is ever called in this stub.
     */
    public void registerConnectionCallback(BrokerConnectionCallback callback, Object data) throws BrokerException {
        throw notConnected();
    }

    public Locale getServerFilterCollationLocale() throws BrokerException {
        throw notConnected();
    }

    /** The version of the connected Broker; this stand-in never connects, so it knows none (0). */
    public int getBrokerVersionNumber() {
        // The real client reports the connected Broker's version; this stub always gives 0, so any
        // version check sees the lowest value.
        return 0;
    }

    public int getQueueLength() throws BrokerException {
        throw notConnected();
    }

    public long getLastPublishSequenceNumber() throws BrokerException {
        throw notConnected();
    }

    public BrokerSubscription[] getSubscriptions() throws BrokerException {
        throw notConnected();
    }

    public String[] getCanPublishNames() throws BrokerException {
        throw notConnected();
    }

    public BrokerTypeDef getEventTypeDef(String eventTypeName) throws BrokerException {
        throw notConnected();
    }

    public boolean canSubscribe(String eventTypeName) throws BrokerException {
        throw notConnected();
    }

    public boolean doesSubscriptionExist(String eventTypeName, String filter) throws BrokerException {
        throw notConnected();
    }

    public void newSubscription(String eventTypeName, String filter) throws BrokerException {
        throw notConnected();
    }

    public void cancelSubscription(String eventTypeName, String filter) throws BrokerException {
        throw notConnected();
    }

    public void cancelSubscriptions(BrokerSubscription[] subs) throws BrokerException {
        throw notConnected();
    }

    public void publish(BrokerEvent event) throws BrokerException {
        throw notConnected();
    }

    public void publish(BrokerEvent[] events) throws BrokerException {
        throw notConnected();
    }

    public void deliver(String destId, BrokerEvent event) throws BrokerException {
        throw notConnected();
    }

    public void deliver(String destId, BrokerEvent[] events) throws BrokerException {
        throw notConnected();
    }

    public BrokerEvent[] getEvents(int max, long ackSeqn, int waitMsecs) throws BrokerException {
        throw notConnected();
    }

    public void prime(int numEvents) throws BrokerException {
        throw notConnected();
    }

    public void interruptGetEvents() throws BrokerException {
        throw notConnected();
    }

    public void cancelGetEvents() throws BrokerException {
        throw notConnected();
    }

    public void acknowledge(long[] seqns) throws BrokerException {
        throw notConnected();
    }

    public void negativeAcknowledge(long[] seqns) throws BrokerException {
        throw notConnected();
    }

    public String getBrokerName() {
        return brokerName;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientGroup() throws BrokerException {
        throw notConnected();
    }

    public void newSubscription(BrokerSubscription sub) throws BrokerException {
        throw notConnected();
    }

    public void registerCallback(BrokerCallback callback, Object echo) throws BrokerException {
        throw notConnected();
    }

    public void cancelCallbacks() throws BrokerException {
        throw notConnected();
    }

    private static volatile boolean threadedCallbacks;

    /** Whether callbacks are delivered on a thread of the library, for every client of the process. */
    public static void threadedCallbacks(boolean on) throws BrokerException {
        // Only records the flag, which nothing in this stub reads; the real library changes how
        // callbacks are delivered to all clients.
        threadedCallbacks = on;
    }

    public void disconnect() throws BrokerException {
        throw notConnected();
    }

    public void destroy() throws BrokerException {
        throw notConnected();
    }
}
