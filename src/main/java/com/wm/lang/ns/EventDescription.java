/*
 * Holds a document type's publish settings and moves them between fields and a Values form. The
 * five-argument create sets the core settings directly, create(IData) reads them by key with
 * fallbacks, and getValues writes them back as strings under the same keys. getAsData hands out
 * that same Values object as an IData. The descriptor bytes are reached only through their setter
 * and getter and are not part of the Values form.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.Serializable;

/**
 * What makes a document type publishable: the connection alias it is published through, the
 * event type (channel) name on the messaging provider, its time to live in seconds, its storage
 * type (0 volatile, 1 guaranteed) and whether the provider validates it. Stored as Values.
 */
public class EventDescription implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public static final int VOLATILE = 0;
    public static final int GUARANTEED = 1;

    private String connectionAliasName;
    private Name brokerEventTypeName;
    private int timeToLive;
    private int storageType;
    private boolean clientValidation;
    private boolean useProtoBuf;
    private byte[] protoBufDescriptorBytes;
    /**
     * Both pipeline paths start with these defaults. create(IData) replaces them only when its
     * data holds a non-null value, so a missing key keeps them, and getValues always writes them.
     */
    private String eventId = "_env/uuid";
    private String eventTime = "_env/recvTime";

    public static EventDescription create(String aliasName, Name eventTypeName, int timeToLive,
            int storageType, boolean clientValidation) {
        EventDescription ed = new EventDescription();
        ed.connectionAliasName = aliasName;
        ed.brokerEventTypeName = eventTypeName;
        ed.timeToLive = timeToLive;
        ed.storageType = storageType;
        ed.clientValidation = clientValidation;
        return ed;
    }

    /**
     * Null data yields null rather than an empty description. The numeric and flag reads pass
     * zero, VOLATILE and false as their fallbacks.
     */
    public static EventDescription create(IData data) {
        if (data == null) {
            return null;
        }
        Values v = Values.use(data);
        EventDescription ed = new EventDescription();
        ed.connectionAliasName = v.getString("connectionAliasName");
        String n = v.getString("brokerEventTypeName");
        ed.brokerEventTypeName = n == null ? null : Name.create(n);
        ed.timeToLive = v.getInt("timeToLive", 0);
        ed.storageType = v.getInt("storageType", VOLATILE);
        ed.clientValidation = v.getBoolean("clientValidation", false);
        // useProtoBuf comes only from data here; the five-argument create leaves it false.
        ed.useProtoBuf = v.getBoolean("useProtoBuf", false);
        String id = v.getString("eventId");
        if (id != null) {
            ed.eventId = id;
        }
        String time = v.getString("eventTime");
        if (time != null) {
            ed.eventTime = time;
        }
        return ed;
    }

    /**
     * The cast sends the call to the IData overload; without it, overload resolution would pick
     * this method again and recurse.
     */
    public static EventDescription create(Values data) {
        return create((IData) data);
    }

    public Values getValues() {
        Values v = new Values();
        // The alias and event type name are left out when null, while every other key is always
        // written.
        if (connectionAliasName != null) {
            v.put("connectionAliasName", connectionAliasName);
        }
        if (brokerEventTypeName != null) {
            v.put("brokerEventTypeName", brokerEventTypeName.toString());
        }
        v.put("timeToLive", Integer.toString(timeToLive));
        v.put("storageType", Integer.toString(storageType));
        v.put("clientValidation", Boolean.toString(clientValidation));
        v.put("useProtoBuf", Boolean.toString(useProtoBuf));
        v.put("eventId", eventId);
        v.put("eventTime", eventTime);
        return v;
    }

    public IData getAsData() {
        return getValues();
    }

    public String getConnectionAliasName() {
        return connectionAliasName;
    }

    public void setConnectionAliasName(String name) {
        connectionAliasName = name;
    }

    public Name getBrokerEventTypeName() {
        return brokerEventTypeName;
    }

    public void setBrokerEventTypeName(Name name) {
        brokerEventTypeName = name;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public int getStorageType() {
        return storageType;
    }

    public boolean isClientValidation() {
        return clientValidation;
    }

    public boolean isUseProtoBuf() {
        return useProtoBuf;
    }

    public void setUseProtoBuf(boolean b) {
        useProtoBuf = b;
    }

    public byte[] getProtoBufDescriptorBytes() {
        return protoBufDescriptorBytes;
    }

    public void setProtoBufDescriptorBytes(byte[] b) {
        protoBufDescriptorBytes = b;
    }

    /** The pipeline path of the field that holds the event's id. */
    public String getEventId() {
        return eventId;
    }

    /** The pipeline path of the field that holds the event's time. */
    public String getEventTime() {
        return eventTime;
    }

    /**
     * Object.clone copies field by field, so the copy shares the Name and the descriptor byte
     * array with this one. As the class is Cloneable, the catch is not reached.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
