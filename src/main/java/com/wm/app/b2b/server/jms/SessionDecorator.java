/*
 * Wraps a JMS session and forwards each Session method unchanged to it, returning the wrapped
 * session's result and letting its JMSException propagate. Subclasses override chosen methods to
 * add behaviour and inherit plain delegation for the rest. getSession exposes the wrapped object
 * to code that needs it directly.
 */
package com.wm.app.b2b.server.jms;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A JMS session that passes every call to the session it wraps; subclasses add to some calls.
 */
public class SessionDecorator implements Session {

    /**
     * Set once in the constructor and never checked; if it is null, every forwarding method throws
     * NullPointerException.
     */
    protected final Session _session;

    public SessionDecorator(Session session) {
        _session = session;
    }

    /** The wrapped session. */
    public Session getSession() {
        return _session;
    }

    public BytesMessage createBytesMessage() throws JMSException {
        return _session.createBytesMessage();
    }

    public MapMessage createMapMessage() throws JMSException {
        return _session.createMapMessage();
    }

    public Message createMessage() throws JMSException {
        return _session.createMessage();
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        return _session.createObjectMessage();
    }

    public ObjectMessage createObjectMessage(java.io.Serializable arg0) throws JMSException {
        return _session.createObjectMessage(arg0);
    }

    public StreamMessage createStreamMessage() throws JMSException {
        return _session.createStreamMessage();
    }

    public TextMessage createTextMessage() throws JMSException {
        return _session.createTextMessage();
    }

    public TextMessage createTextMessage(String arg0) throws JMSException {
        return _session.createTextMessage(arg0);
    }

    public boolean getTransacted() throws JMSException {
        return _session.getTransacted();
    }

    public int getAcknowledgeMode() throws JMSException {
        return _session.getAcknowledgeMode();
    }

    /**
     * Under the JMS standard, commit and rollback are allowed only on a transacted session; on any
     * other session the wrapped session throws IllegalStateException.
     */
    public void commit() throws JMSException {
        _session.commit();
    }

    public void rollback() throws JMSException {
        _session.rollback();
    }

    /**
     * Per the JMS standard, closing the wrapped session also closes the producers, consumers and
     * browsers it created.
     */
    public void close() throws JMSException {
        _session.close();
    }

    /**
     * Per the JMS standard, recover stops delivery and restarts it from the oldest unacknowledged
     * message, and it is not allowed on a transacted session.
     */
    public void recover() throws JMSException {
        _session.recover();
    }

    public MessageListener getMessageListener() throws JMSException {
        return _session.getMessageListener();
    }

    public void setMessageListener(MessageListener arg0) throws JMSException {
        _session.setMessageListener(arg0);
    }

    /**
     * The JMS standard reserves run for application server facilities; it is forwarded like every
     * other call.
     */
    public void run() {
        _session.run();
    }

    public MessageProducer createProducer(Destination arg0) throws JMSException {
        return _session.createProducer(arg0);
    }

    public MessageConsumer createConsumer(Destination arg0) throws JMSException {
        return _session.createConsumer(arg0);
    }

    /**
     * As JMS defines it, a null or empty selector means no selection.
     */
    public MessageConsumer createConsumer(Destination arg0, String arg1) throws JMSException {
        return _session.createConsumer(arg0, arg1);
    }

    /**
     * With noLocal true, messages published on the same connection are not delivered to this
     * consumer.
     */
    public MessageConsumer createConsumer(Destination arg0, String arg1, boolean arg2) throws JMSException {
        return _session.createConsumer(arg0, arg1, arg2);
    }

    /**
     * A shared consumer lets several consumers divide the messages of one named topic
     * subscription.
     */
    public MessageConsumer createSharedConsumer(Topic arg0, String arg1) throws JMSException {
        return _session.createSharedConsumer(arg0, arg1);
    }

    public MessageConsumer createSharedConsumer(Topic arg0, String arg1, String arg2) throws JMSException {
        return _session.createSharedConsumer(arg0, arg1, arg2);
    }

    /**
     * Under JMS, createQueue and createTopic map a provider-specific name to a destination object;
     * they do not create physical destinations.
     */
    public Queue createQueue(String arg0) throws JMSException {
        return _session.createQueue(arg0);
    }

    public Topic createTopic(String arg0) throws JMSException {
        return _session.createTopic(arg0);
    }

    /**
     * Returns the older TopicSubscriber type. createDurableConsumer below makes the same kind of
     * durable subscription but returns a plain MessageConsumer.
     */
    public TopicSubscriber createDurableSubscriber(Topic arg0, String arg1) throws JMSException {
        return _session.createDurableSubscriber(arg0, arg1);
    }

    public TopicSubscriber createDurableSubscriber(Topic arg0, String arg1, String arg2, boolean arg3) throws JMSException {
        return _session.createDurableSubscriber(arg0, arg1, arg2, arg3);
    }

    public MessageConsumer createDurableConsumer(Topic arg0, String arg1) throws JMSException {
        return _session.createDurableConsumer(arg0, arg1);
    }

    public MessageConsumer createDurableConsumer(Topic arg0, String arg1, String arg2, boolean arg3) throws JMSException {
        return _session.createDurableConsumer(arg0, arg1, arg2, arg3);
    }

    public MessageConsumer createSharedDurableConsumer(Topic arg0, String arg1) throws JMSException {
        return _session.createSharedDurableConsumer(arg0, arg1);
    }

    public MessageConsumer createSharedDurableConsumer(Topic arg0, String arg1, String arg2) throws JMSException {
        return _session.createSharedDurableConsumer(arg0, arg1, arg2);
    }

    /**
     * A browser reads queue messages without removing them.
     */
    public QueueBrowser createBrowser(Queue arg0) throws JMSException {
        return _session.createBrowser(arg0);
    }

    public QueueBrowser createBrowser(Queue arg0, String arg1) throws JMSException {
        return _session.createBrowser(arg0, arg1);
    }

    /**
     * Per JMS, a temporary destination lasts only as long as the connection that created it.
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        return _session.createTemporaryQueue();
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        return _session.createTemporaryTopic();
    }

    /**
     * JMS forbids unsubscribing a durable subscription while a consumer on it is active or while a
     * message received from it is in an unfinished transaction.
     */
    public void unsubscribe(String arg0) throws JMSException {
        _session.unsubscribe(arg0);
    }
}
