package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jms.producer.ReplyContext;
import com.wm.app.b2b.server.jms.producer.WaitForReplyContextMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The JMS part of an invoke state: the JMS trigger that runs the service, the transacted
 * sessions and on-demand consumers the service opened, where its reply goes, and the listener
 * that completes them when the service ends.
 */
public class JMSInvokeState {

    private JMSTrigger _trigger;
    private ServiceCompletionJMSListener _listener;
    private final TransactedSessionMap _transactedSessions = new TransactedSessionMap();
    private final WaitForReplyContextMap _waitForReply = new WaitForReplyContextMap();
    private final List<Object> _onDemandConsumers = new ArrayList<Object>();
    private ReplyContext _replyContext;

    public void setJMSTrigger(JMSTrigger trigger) {
        _trigger = trigger;
    }

    public JMSTrigger getJMSTrigger() {
        return _trigger;
    }

    /** The name of the JMS trigger running the service, or null. */
    public String getJMSTriggerName() {
        return _trigger == null ? null : _trigger.getName();
    }

    /** Sets the listener told when the top-level service of this state completes. */
    public synchronized void setListener(ServiceCompletionJMSListener listener) {
        if (_listener != null) {
            ServiceCompletionImpl.getInstance().removeListener(_listener);
        }
        _listener = listener;
        if (listener != null) {
            listener.attach(this);
            ServiceCompletionImpl.getInstance().addListener(listener);
        }
    }

    public synchronized boolean isListenerRegistered() {
        return _listener != null;
    }

    synchronized void listenerDone(ServiceCompletionJMSListener listener) {
        if (_listener == listener) {
            ServiceCompletionImpl.getInstance().removeListener(listener);
            _listener = null;
        }
    }

    public TransactedSessionMap getTransactedSessionMap() {
        return _transactedSessions;
    }

    public WaitForReplyContextMap getWaitForReplyContextMap() {
        return _waitForReply;
    }

    public List<Object> getOnDemandConsumerList() {
        return _onDemandConsumers;
    }

    public void setReplyContext(ReplyContext replyContext) {
        _replyContext = replyContext;
    }

    public ReplyContext getReplyContext() {
        return _replyContext;
    }
}
