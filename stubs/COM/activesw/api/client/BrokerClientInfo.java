/*
 * Stand-in for the Broker client library's BrokerClientInfo (COM.activesw.api.client), which no
 * public registry serves: what the Broker reports about one client.
 */
package COM.activesw.api.client;

public class BrokerClientInfo {

    public String client_id;
    public String client_group;
    public boolean can_share_state;
    public String shared_event_ordering;
    public BrokerClientSession[] sessions;
}
