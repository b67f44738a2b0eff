package com.wm.app.b2b.server.jms;

import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.resources.JMSBundle;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;

/**
 * Proxy to connection factory.
 *
 */
class ConnectionHandle7Impl extends ConnectionHandle {

    /**
     * Constructor.
     */
    ConnectionHandle7Impl(ConnectionAlias alias) {
        super(alias);
    }

    //-------------------------------------
    // Factory methods
    //-------------------------------------

    /**
     * Create a new session using the given asset.
     * @param asset the name of the asset using the session.
     * @return the created session.
     * @exception  JMSSubsystemException  A JMS exception has occurred.
     * @exception  ResourceUnavailableException  Not an exception type specified
     *             by the JMS API, thrown to indicate that the JMS provider
     *             may be temporarily unable to connect.
     */
    TransactedSession createTransactedSession(String asset)
        throws JMSSubsystemException, ResourceUnavailableException {
        TransactedSession ts = null;

        // Checked before touching the connection so a disabled alias reports a clear
        // alias-disabled error.
        if (!isAvailable()) {
            throw new ResourceUnavailableException(
                    JMSBundle.JMS_CONNECTION_ALIAS_DISABLED,
                    new String[] { _alias.getName() });
        }

        try {
            Session session;
            // Transaction type 2 uses an XA session
            if (_alias.getTransactionType() == 2) {
                XASession xasession = ((XAConnection) connection).createXASession();
                ts = new TransactedSession(xasession, _alias);
            } else {
                // A transacted session: the acknowledge mode argument is ignored by JMS for
                // transacted sessions, and commit/rollback control delivery.
                session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
                ts = new TransactedSession(session, _alias);
            }
        } catch (JMSException jmse) {
            // Only errors the alias resolver judges fatal become JMSSubsystemException; all
            // others, including when no resolver is set, are treated as temporary unavailability
            // so callers may retry.
            if (_alias.getErrorResolver() != null && _alias.getErrorResolver().isFatal(jmse))
                throw new JMSSubsystemException(jmse);
            else
                throw new ResourceUnavailableException(jmse);
        } catch (Throwable t) {
            // Non-JMS failures are logged here because they indicate an unexpected state rather
            // than a provider outage.
            Server.logError(t);
            throw new JMSSubsystemException(t);
        }

        return ts;
    }

    boolean isXAMultisendAvailable() {
        // This handle never offers XA multi-send, so callers must use single-destination sends.
        return false;
    }

    /**
     * The broker URL is ignored; every session comes from this handle's single connection.
     */
    TransactedSession createTransactedSession(String asset, String brokerURL) throws JMSSubsystemException, ResourceUnavailableException {
        return createTransactedSession(asset);
    }

    /**
     * Create a queue
     * @param queueName the name of the queue to create. The name is used to identify the
     *  queue in the provider's administrative facilities. It does not have to correspond
     *  to the JNDI name of the queue in the JNDI repository.
     * @param sharedState whether the queue uses shared state.
     * @param sharedStateOrdering whether the queue uses shared state ordering.
     * @param priorityOrdering whether the queue uses priority ordering.
     * @return the created queue.
     * @exception  JMSSubsystemException  A JMS exception has occurred.
     */
    public WmQueue createQueue(String queueName, boolean sharedState,
            boolean sharedStateOrdering, boolean priorityOrdering) throws JMSSubsystemException {
        return createQueue(connection, queueName, sharedState, sharedStateOrdering, priorityOrdering);
    }

    /**
     * Create a topic
     * @param topicName the name of the topic to create. The name is used to identify the
     *  topic in the provider's administrative facilities. It does not have to correspond
     *  to the JNDI name of the topic in the JNDI repository.
     * @return the created topic.
     * @exception  JMSSubsystemException  A JMS Exception has occurred.
     */
    public WmTopic createTopic(String topicName) throws JMSSubsystemException {
        return createTopic(connection, topicName);
    }

    //-------------------------------------
    // Admin methods
    //-------------------------------------

    /**
     * Lists the JMS destinations (topics or queues) known by the server
     * @return the destinations found.
     * @exception  JMSSubsystemException  A JMS exception has occurred.
     */
    public String[][] listDestinations() throws JMSSubsystemException {
        return listDestinations(connection);
    }

    /**
     * Lists the queues of the JMS provider.
     * @return the list of queues.
     * @exception  JMSSubsystemException  A JMS exception has occurred.
     */
    public WmQueue[] listQueues() throws JMSSubsystemException {
        return listQueues(connection);
    }

    /**
     * Lists the topics of the JMS provider.
     * @return the list of topics.
     * @exception  JMSSubsystemException  A JMS exception has occurred.
     */
    public WmTopic[] listTopics() throws JMSSubsystemException {
        return listTopics(connection);
    }

    /**
     * Lists the durable subscribers for a topic
     * @param topicName the topic from which to retrieve the subscribers information
     * @return a list of subscriber ids.
     * @exception  JMSSubsystemException  A JMS exception has occurred.
     */
    public String[] listDurableSubscribers(String topicName)
            throws JMSSubsystemException {
        return listDurableSubscribers(connection, topicName);
    }

    /**
     * Indicates whether the administered connection factory is a cluster connection factory
     */
    public boolean isClusterFactory() {
        // Always false for this handle type.
        return false;
    }

    /**
     * Deletes the specified queue.
     * @param queueName the name of the queue to delete.
     * @exception  JMSSubsystemException  A JMS exception has occurred.
     */
    public void deleteQueue(String queueName) throws JMSSubsystemException {
        deleteQueue(connection, queueName);
    }

    /**
     * Deletes the specified topic.
     * @param topicName the name of the topic to delete.
     * @exception  JMSSubsystemException  A JMS exception has occurred.
     */
    public void deleteTopic(String topicName) throws JMSSubsystemException {
        deleteTopic(connection, topicName);
    }
}
