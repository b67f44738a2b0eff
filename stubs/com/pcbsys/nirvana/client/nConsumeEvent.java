package com.pcbsys.nirvana.client;

import com.pcbsys.nirvana.base.nHeader;

/**
 * Stand-in for nConsumeEvent of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nConsumeEvent {

    /** Publishing attributes of an event. */
    public static class Attributes {
        private byte _priority = 4;

        public void setPriority(byte priority) {
            _priority = priority;
        }

        public byte getPriority() {
            return _priority;
        }
    }

    private final String _tag;
    private final nEventProperties _properties;
    private final byte[] _data;
    private final nHeader _header = new nHeader();
    private final Attributes _attributes = new Attributes();
    private final long _timestamp = System.currentTimeMillis();
    private long _eventID = -1;
    private String _channelName;
    private boolean _persistent;
    private int _ttl;
    private byte[] _subscriberName;

    public nConsumeEvent(nEventProperties properties, byte[] data) {
        this(null, properties, data);
    }

    public nConsumeEvent(String tag, nEventProperties properties, byte[] data) {
        _tag = tag;
        _properties = properties;
        _data = data;
    }

    public String getEventTag() { return _tag; }
    public nEventProperties getProperties() { return _properties; }
    public byte[] getEventData() { return _data; }
    public nHeader getHeader() { return _header; }
    public Attributes getAttributes() { return _attributes; }
    public long getTimestamp() { return _timestamp; }
    public long getEventID() { return _eventID; }
    public String getChannelName() { return _channelName; }
    public boolean isPersistant() { return _persistent; }
    public boolean isTransient() { return !_persistent; }
    public void setPersistant(boolean persistent) { _persistent = persistent; }
    public void setTTL(int ttl) { _ttl = ttl; }
    public int getTTL() { return _ttl; }
    public void setSubscriberName(byte[] name) { _subscriberName = name; }
    public byte[] getSubscriberName() { return _subscriberName; }

    /** Acknowledges the event to the realm it came from. */
    public void ack() throws nBaseClientException, NoSuchMethodException {
        ack(true, false);
    }

    /** Acknowledges the event to the realm it came from. */
    public void ack(boolean synchronous, boolean cumulative) throws nBaseClientException, NoSuchMethodException {
        throw new nSessionNotConnectedException("event " + _eventID + " has no session to acknowledge it to");
    }

    /** Returns the event to the realm for redelivery. */
    public void rollback(boolean synchronous, boolean redeliver) throws nBaseClientException, NoSuchMethodException {
        throw new nSessionNotConnectedException("event " + _eventID + " has no session to roll it back to");
    }
}
