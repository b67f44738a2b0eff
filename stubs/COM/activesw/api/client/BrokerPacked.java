package COM.activesw.api.client;

/**
 * Stand-in for BrokerPacked of the Broker client library (COM.activesw.api.client) of the legacy Broker messaging server, which no package registry serves.
 * Written from what this program calls; there is no server here to reach.
 */
public class BrokerPacked {}
