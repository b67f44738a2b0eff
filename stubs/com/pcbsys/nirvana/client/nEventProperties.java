package com.pcbsys.nirvana.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for nEventProperties of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nEventProperties {

    private final Map<String, Object> _props = new LinkedHashMap<String, Object>();

    public void put(String key, String value) { _props.put(key, value); }
    public void put(String key, int value) { _props.put(key, value); }
    public void put(String key, long value) { _props.put(key, value); }
    public void put(String key, boolean value) { _props.put(key, value); }
    public void put(String key, double value) { _props.put(key, value); }
    public void put(String key, float value) { _props.put(key, value); }
    public void put(String key, char value) { _props.put(key, value); }
    public void put(String key, short value) { _props.put(key, value); }
    public void put(String key, byte value) { _props.put(key, value); }
    public void put(String key, byte[] value) { _props.put(key, value); }

    public Object get(String key) {
        return _props.get(key);
    }

    public String getString(String key) {
        Object o = _props.get(key);
        return o == null ? null : o.toString();
    }

    public boolean containsKey(String key) {
        return _props.containsKey(key);
    }

    public String[] getKeys() {
        return _props.keySet().toArray(new String[_props.size()]);
    }

    public int size() {
        return _props.size();
    }
}
