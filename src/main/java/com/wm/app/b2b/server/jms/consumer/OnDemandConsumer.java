package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * A consumer that a service opens to receive messages itself; it is closed when the service
 * ends. A durable subscriber name makes it a durable subscriber of a topic.
 */
public class OnDemandConsumer implements AutoCloseable {

    private final ConnectionAlias _alias;
    private final Session _session;
    private final MessageConsumer _consumer;

    protected OnDemandConsumer(ConnectionAlias alias, Session session, MessageConsumer consumer) {
        _alias = alias;
        _session = session;
        _consumer = consumer;
    }

    public static OnDemandConsumer createInstance(ConnectionAlias alias, Session session, Destination destination,
            String messageSelector, String durableSubscriberName, boolean noLocal) throws JMSException {
        String selector = messageSelector == null || messageSelector.length() == 0 ? null : messageSelector;
        MessageConsumer consumer;
        if (durableSubscriberName != null && durableSubscriberName.length() > 0 && destination instanceof Topic) {
            consumer = session.createDurableSubscriber((Topic) destination, durableSubscriberName, selector, noLocal);
        } else {
            consumer = session.createConsumer(destination, selector, noLocal);
        }
        return alias.isWebMethods() ? new WmOnDemandConsumer(alias, session, consumer) : new OnDemandConsumer(alias, session, consumer);
    }

    public ConnectionAlias getConnectionAlias() {
        return _alias;
    }

    public Session getSession() {
        return _session;
    }

    public MessageConsumer getMessageConsumer() {
        return _consumer;
    }

    /** The next message, waiting up to timeout ms (0: no wait); null when none came. */
    public Message receive(long timeout) throws JMSException {
        return timeout <= 0 ? _consumer.receiveNoWait() : _consumer.receive(timeout);
    }

    /** Closes the consumer and its session; errors are ignored. */
    public void close() {
        try {
            _consumer.close();
        } catch (JMSException e) {
            // closing anyway
        }
        try {
            _session.close();
        } catch (JMSException e) {
            // closing anyway
        }
    }
}
