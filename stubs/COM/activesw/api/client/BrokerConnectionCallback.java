/*
 * Stand-in for the Broker client library's BrokerConnectionCallback (COM.activesw.api.client),
 * which no public registry serves: told when a client's connection state changes.
 */
package COM.activesw.api.client;

public interface BrokerConnectionCallback {

    void handleConnectionChange(BrokerClient client, int state, Object data);
}
