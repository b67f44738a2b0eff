package com.talrero.sc.auditing.api;

/**
 * An audit record: a record type and the values of its fields, in the order of the type's field
 * types.
 */
public interface IWmAuditRecord {

    IWmAuditRecordType getRecordType();

    IWmAuditField[] getAuditFields();

    /** A unique id of this record. */
    String getMessageId();

    String getAccountID();

    void setAccountID(String id);

    String getEnvName();

    void setEnvName(String name);
}
