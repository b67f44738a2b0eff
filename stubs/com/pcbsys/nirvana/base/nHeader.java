package com.pcbsys.nirvana.base;

/**
 * Stand-in for nHeader of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nHeader {

    private byte _messageType;
    private int _redeliveredCount;

    /** The JMS message type of the event (e.g. 5 for a text message), 0 for none. */
    private byte[] _replyToName;

    /** The destination that replies to the event go to, or null. */
    public byte[] getReplyToName() {
        return _replyToName;
    }

    public void setReplyToName(byte[] name) {
        _replyToName = name;
    }

    public boolean isRedelivered() {
        return _redeliveredCount > 0;
    }

    public byte getMessageType() {
        return _messageType;
    }

    public void setMessageType(byte type) {
        _messageType = type;
    }

    public int getRedeliveredCount() {
        return _redeliveredCount;
    }

    public void setRedeliveredCount(int count) {
        _redeliveredCount = count;
    }
}
