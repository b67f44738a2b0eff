/*
 * Stand-in for the Broker client library's BrokerSubscription (COM.activesw.api.client), which
 * no public registry serves: an event type name and its filter.
 */
package COM.activesw.api.client;

public class BrokerSubscription {

    public String event_type_name;
    public String filter;

    public BrokerSubscription(String eventTypeName, String filter) {
        this.event_type_name = eventTypeName;
        this.filter = filter;
    }

    public String toString() {
        return (filter == null || filter.length() == 0) ? event_type_name : event_type_name + " [" + filter + "]";
    }
}
