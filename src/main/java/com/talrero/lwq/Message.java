package com.talrero.lwq;

/**
 * A message of a lightweight queue: a body, the id the application gave it, and how often it
 * has been delivered.
 */
public interface Message {

    /** Whether a message survives a restart (Guaranteed) or is kept in memory only (Volatile). */
    enum StorageType {
        Guaranteed, Volatile
    }

    Object getBody();

    void setBody(Object body);

    String getAppMsgId();

    void setAppMsgId(String id);

    /** How many times the message was handed out; 0 before its first delivery. */
    int getDeliveryCount();
}
