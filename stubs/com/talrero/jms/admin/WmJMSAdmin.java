// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms.admin;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerException;

import java.util.Arrays;

/**
 * Administration of the JMS destinations on a Broker through a Broker admin client: a topic is
 * a document type, a queue a client of a client group, and the rights of a group are the
 * document types its clients may publish (send) and subscribe to (receive).
 */
public class WmJMSAdmin {

    private final BrokerAdminClient _client;

    WmJMSAdmin(BrokerAdminClient client) {
        _client = client;
    }

    public String[] getEventTypes() throws WmJMSAdminException {
        try {
            return _client.getEventTypeNames();
        } catch (BrokerException e) {
            throw fail("list document types", e);
        }
    }

    public boolean topicExists(String topicName) throws WmJMSAdminException {
        return Arrays.asList(getEventTypes()).contains(topicName);
    }

    public boolean queueExists(String queueName) throws WmJMSAdminException {
        try {
            return Arrays.asList(_client.getClientIds()).contains(queueName);
        } catch (BrokerException e) {
            throw fail("list clients", e);
        }
    }

    /** The ids of the clients of the group, those starting with the prefix when one is given. */
    public String[] getClients(String clientGroup, String prefix) throws WmJMSAdminException {
        try {
            String[] ids = _client.getClientIdsByClientGroup(clientGroup);
            if (prefix == null || ids == null) {
                return ids;
            }
            return Arrays.stream(ids).filter(id -> id.startsWith(prefix)).toArray(String[]::new);
        } catch (BrokerException e) {
            throw fail("list the clients of " + clientGroup, e);
        }
    }

    public boolean durableSubscriberExists(String clientId, String subscriberName) throws WmJMSAdminException {
        try {
            return _client.getClientInfoById(clientId + "##" + subscriberName) != null;
        } catch (BrokerException e) {
            return false;
        }
    }

    public void createQueue(String queueName, String clientGroup, String appName, boolean sharedState, int sharedStateOrdering,
            boolean priorityOrdering) throws WmJMSAdminException {
        try {
            _client.createClient(queueName, clientGroup, appName, sharedState, sharedStateOrdering, priorityOrdering);
        } catch (BrokerException e) {
            throw fail("create queue " + queueName, e);
        }
    }

    public void destroyQueue(String queueName) throws WmJMSAdminException {
        try {
            _client.destroyClientById(queueName);
        } catch (BrokerException e) {
            throw fail("destroy queue " + queueName, e);
        }
    }

    public void createTopic(String topicName) throws WmJMSAdminException {
        try {
            _client.createEventType(topicName);
        } catch (BrokerException e) {
            throw fail("create topic " + topicName, e);
        }
    }

    public void destroyTopic(String topicName) throws WmJMSAdminException {
        try {
            _client.destroyEventType(topicName);
        } catch (BrokerException e) {
            throw fail("destroy topic " + topicName, e);
        }
    }

    public String[] getReceivePermissions(String clientGroup) throws WmJMSAdminException {
        try {
            return _client.getClientGroupCanSubscribeList(clientGroup);
        } catch (BrokerException e) {
            throw fail("read the rights of " + clientGroup, e);
        }
    }

    public void setReceivePermissions(String clientGroup, String[] eventTypes) throws WmJMSAdminException {
        try {
            _client.setClientGroupCanSubscribeList(clientGroup, eventTypes);
        } catch (BrokerException e) {
            throw fail("set the rights of " + clientGroup, e);
        }
    }

    public String[] getSendPermissions(String clientGroup) throws WmJMSAdminException {
        try {
            return _client.getClientGroupCanPublishList(clientGroup);
        } catch (BrokerException e) {
            throw fail("read the rights of " + clientGroup, e);
        }
    }

    public void setSendPermissions(String clientGroup, String[] eventTypes) throws WmJMSAdminException {
        try {
            _client.setClientGroupCanPublishList(clientGroup, eventTypes);
        } catch (BrokerException e) {
            throw fail("set the rights of " + clientGroup, e);
        }
    }

    public void close() throws WmJMSAdminException {
        try {
            _client.disconnect();
        } catch (BrokerException e) {
            throw fail("close the admin client", e);
        }
    }

    private static WmJMSAdminException fail(String what, BrokerException e) {
        return new WmJMSAdminException("Cannot " + what + ": " + e.getMessage(), e);
    }
}
