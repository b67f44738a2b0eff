/*
 * Stand-in for the Broker client library's BrokerCallback (COM.activesw.api.client), which no
 * public registry serves: handles an event delivered to a client; returns whether it was handled.
 */
package COM.activesw.api.client;

public interface BrokerCallback {

    boolean handleBrokerEvent(BrokerClient client, BrokerEvent event, Object echo);
}
