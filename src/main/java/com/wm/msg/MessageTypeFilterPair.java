package com.wm.msg;

/**
 * A message type (publishable document type name) with the filter that a subscription applies
 * to it, and the same filter in the syntax of the messaging server (UM filter), if any.
 */
public class MessageTypeFilterPair {

    private final String _messageType;
    private final Filter _filter;
    private String _umFilter;

    public MessageTypeFilterPair(String messageType, Filter filter) {
        this(messageType, filter, null);
    }

    public MessageTypeFilterPair(String messageType, Filter filter, String umFilter) {
        _messageType = messageType;
        _filter = filter == null ? new Filter(null) : filter;
        _umFilter = umFilter;
    }

    public String getMessageType() {
        return _messageType;
    }

    public Filter getFilter() {
        return _filter;
    }

    public String getUMFilter() {
        return _umFilter;
    }

    public void setUMFilter(String umFilter) {
        _umFilter = umFilter;
    }
}
