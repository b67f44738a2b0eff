package com.pcbsys.nirvana.client;

/**
 * Stand-in for nChannelAttributes of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nChannelAttributes {

    /** Storage properties of a channel. */
    public static class Properties {
        private boolean _automaticMaintenance;

        public void setPerformAutomaticMaintenance(boolean on) {
            _automaticMaintenance = on;
        }

        public boolean getPerformAutomaticMaintenance() {
            return _automaticMaintenance;
        }
    }

    private String _name;
    private int _type;
    private int _channelMode;
    private boolean _jmsEngine;
    private byte[][] _protobufDescriptorSets;
    private final Properties _properties = new Properties();

    public nChannelAttributes() {
    }

    public nChannelAttributes(String name) throws nIllegalArgumentException {
        setName(name);
    }

    public void setName(String name) throws nIllegalArgumentException {
        if (name == null || name.length() == 0) {
            throw new nIllegalArgumentException("no channel name");
        }
        _name = name;
    }

    public String getName() { return _name; }
    public void setType(int type) { _type = type; }
    public int getType() { return _type; }
    public void setChannelMode(int mode) { _channelMode = mode; }
    public int getChannelMode() { return _channelMode; }
    public void useJMSEngine(boolean on) { _jmsEngine = on; }
    public boolean isJMSEngine() { return _jmsEngine; }
    public void setProtobufDescriptorSets(byte[][] sets) { _protobufDescriptorSets = sets; }
    public byte[][] getProtobufDescriptorSets() { return _protobufDescriptorSets; }
    public Properties getProperties() { return _properties; }
}
