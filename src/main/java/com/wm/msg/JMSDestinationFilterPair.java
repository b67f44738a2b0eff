package com.wm.msg;

/**
 * A destination that a JMS trigger consumes from: name, type (0 queue, 1 topic), the message
 * selector and, for a durable topic subscription, the subscriber name and no-local flag.
 */
public class JMSDestinationFilterPair {

    private String _destinationName;
    private int _destinationType;
    private String _messageSelector;
    private String _durableSubscriberName;
    private boolean _durableSubscriberNoLocal;

    public JMSDestinationFilterPair() {
    }

    public String getDestinationName() {
        return _destinationName;
    }

    public void setDestinationName(String destinationName) {
        _destinationName = destinationName;
    }

    public int getDestinationType() {
        return _destinationType;
    }

    public void setDestinationType(int destinationType) {
        _destinationType = destinationType;
    }

    public String getMesageSelector() {
        return _messageSelector;
    }

    public void setMessageSelector(String messageSelector) {
        _messageSelector = messageSelector;
    }

    public String getDurableSubscriberName() {
        return _durableSubscriberName;
    }

    public void setDurableSubscriberName(String name) {
        _durableSubscriberName = name;
    }

    public boolean getDurableSubscriberNoLocal() {
        return _durableSubscriberNoLocal;
    }

    public void setDurableSubscriberNoLocal(boolean noLocal) {
        _durableSubscriberNoLocal = noLocal;
    }
}
