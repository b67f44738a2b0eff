/*
 * Reads reliable-messaging settings by key from a Values map and returns a fixed default when a
 * key is absent. The long-valued settings and the storage type also fall back to their defaults
 * when the stored value cannot be parsed. Nothing is cached: each getter reads the map when it is
 * called, and getValues and getAsIData hand out the same map the getters use.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.util.Values;

/** The WS-ReliableMessaging settings, of the server or of an endpoint alias. */
public class ReliableMessagingConfiguration
{
    /** Where sequences are kept. */
    public enum STORAGE_TYPE
    {
        NONPERSISTENT, DATABASE
    }

    private final Values values;

    public ReliableMessagingConfiguration(Values values)
    {
        // A null map is replaced by an empty one, so the getters read from an empty map rather
        // than a null one.
        this.values = values == null ? new Values() : values;
    }

    public Values getValues()
    {
        return values;
    }

    public IData getAsIData()
    {
        return values;
    }

    public boolean isEnabled()
    {
        return values.getBoolean("enabled", false);
    }

    public STORAGE_TYPE getStorageType()
    {
        // The name is matched without regard to case. "database" gives DATABASE. A null name, or
        // an unknown one such as "file" through the caught IllegalArgumentException, gives
        // NONPERSISTENT.
        String s = values.getString("storageType");
        try {
            return s == null ? STORAGE_TYPE.NONPERSISTENT : STORAGE_TYPE.valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            return STORAGE_TYPE.NONPERSISTENT;
        }
    }

    public long getRetransmissionInterval()
    {
        return longValue("retransmissionInterval", 6000);
    }

    public long getAcknowledgementInterval()
    {
        return longValue("acknowledgementInterval", 3000);
    }

    public boolean getExponentialBackoff()
    {
        return values.getBoolean("exponentialBackoff", true);
    }

    public int getMaximumRetransmissionCount()
    {
        return values.getInt("maximumRetransmissionCount", 10);
    }

    public long getInactivityTimeout()
    {
        return longValue("inactivityTimeout", 60);
    }

    public String getInactivityTimeoutMeasure()
    {
        String s = values.getString("inactivityTimeoutMeasure");
        return s == null ? "seconds" : s;
    }

    public long getSequenceRemovalTimeout()
    {
        return longValue("sequenceRemovalTimeout", 600);
    }

    public String getSequenceRemovalTimeoutMeasure()
    {
        String s = values.getString("sequenceRemovalTimeoutMeasure");
        return s == null ? "seconds" : s;
    }

    public boolean getInvokeInOrder()
    {
        return values.getBoolean("invokeInOrder", true);
    }

    /** Seconds between two clean-ups of finished sequences. */
    public long getHouseKeepingInterval()
    {
        return longValue("houseKeepingInterval", 60);
    }

    /**
     * Parses the trimmed string form of any stored object, so " 5000 " gives 5000. A value like
     * "5s", or a number beyond the long range, throws NumberFormatException inside and returns def
     * instead, for example 6000 for retransmissionInterval.
     */
    private long longValue(String key, long def)
    {
        Object o = values.get(key);
        if (o == null) return def;
        try {
            return Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
