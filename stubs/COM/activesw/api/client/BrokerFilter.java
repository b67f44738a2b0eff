/*
 * Stand-in for the Broker client library's BrokerFilter (COM.activesw.api.client), which no
 * public registry serves. A filter is checked by the client's Broker; as no client is ever
 * connected here, building one fails like every other client operation.
 */
package COM.activesw.api.client;

public class BrokerFilter {

    private final String eventTypeName;
    private final String filter;

    public BrokerFilter(BrokerClient client, String eventTypeName, String filter) throws BrokerException {
        this.eventTypeName = eventTypeName;
        this.filter = filter;
        if (client == null) {
            throw new BrokerInvalidClientException("No client to check filter \"" + filter + "\" of " + eventTypeName);
        }
        throw client.notConnected();
    }

    public String getEventTypeName() {
        return eventTypeName;
    }

    public String getFilterString() {
        return filter;
    }
}
