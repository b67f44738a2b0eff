/*
 * Stand-in for the Broker client library's BrokerClientSession (COM.activesw.api.client), which
 * no public registry serves: one connection of a client, as the Broker reports it.
 */
package COM.activesw.api.client;

public class BrokerClientSession {

    public int session_id;
    public String connection_id;
    public String ip_address;
}
