/*
 * A serializable message used by FifoQueue. It holds body, application id and delivery count, plus
 * the storage type, priority and absolute expiration time that setDelivery sets when the message
 * is inserted. Until then it is Guaranteed with priority 4 and no expiry.
 */
package com.talrero.lwq.impl;

import com.talrero.lwq.Message;

import java.io.Serializable;

/**
 * The message of the queue store. Bodies of guaranteed messages must be serializable.
 */
public class MessageImpl implements Message, Serializable {

    private static final long serialVersionUID = 1L;

    private Object _body;
    private String _appMsgId;
    private int _deliveryCount;
    private StorageType _storageType = StorageType.Guaranteed;
    private int _priority = 4;
    private long _expiration;

    public Object getBody() {
        return _body;
    }

    public void setBody(Object body) {
        _body = body;
    }

    public String getAppMsgId() {
        return _appMsgId;
    }

    public void setAppMsgId(String id) {
        _appMsgId = id;
    }

    public int getDeliveryCount() {
        return _deliveryCount;
    }

    public void setDeliveryCount(int count) {
        _deliveryCount = count;
    }

    public StorageType getStorageType() {
        return _storageType;
    }

    public int getPriority() {
        return _priority;
    }

    /** The time (ms) after which the message is dropped; 0 if it never expires. */
    public long getExpiration() {
        return _expiration;
    }

    public void setDelivery(StorageType type, int priority, long timeToLive) {
        _storageType = type == null ? StorageType.Guaranteed : type;
        _priority = priority;
        // For example, timeToLive 5000 at time T gives expiration T + 5000; 0 or a negative value
        // means it never expires.
        _expiration = timeToLive > 0 ? System.currentTimeMillis() + timeToLive : 0;
    }

    public boolean isExpired(long now) {
        // Strictly after: at exactly the expiration time the message still counts as live.
        return _expiration > 0 && now > _expiration;
    }
}
