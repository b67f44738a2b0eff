package com.wm.app.b2b.server.dispatcher.um.trigger;

/**
 * A channel of the messaging server that a trigger subscribes to, with the server-side filter
 * and the publishable document type the channel carries.
 */
public class UMChannelFilterPair {

    private final String _channelName;
    private final String _umFilter;
    private final String _pdtName;

    public UMChannelFilterPair(String channelName, String umFilter, String pdtName) {
        _channelName = channelName;
        _umFilter = umFilter;
        _pdtName = pdtName;
    }

    public String getChannelName() {
        return _channelName;
    }

    public String getUMFilter() {
        return _umFilter;
    }

    public String getPdtName() {
        return _pdtName;
    }

    public String toString() {
        return _channelName + (_umFilter == null ? "" : " [" + _umFilter + "]");
    }
}
