package com.talrero.sc.auditing;

import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;

import java.util.UUID;

/**
 * An audit record of a record type, with one field a field type and a unique message id.
 */
public class WmAuditRecord implements IWmAuditRecord {

    private final IWmAuditRecordType type;
    private final IWmAuditField[] fields;
    private final String messageId = UUID.randomUUID().toString();
    private final long created = System.currentTimeMillis();
    private String accountId;
    private String envName;

    public WmAuditRecord(IWmAuditRecordType type) {
        this.type = type;
        IWmAuditFieldType[] types = type.getFieldTypes();
        this.fields = new IWmAuditField[types.length];
        for (int i = 0; i < types.length; i++) {
            fields[i] = new WmAuditField(types[i]);
        }
    }

    public IWmAuditRecordType getRecordType() {
        return type;
    }

    public IWmAuditField[] getAuditFields() {
        return fields;
    }

    public String getMessageId() {
        return messageId;
    }

    /** When the record was made, in milliseconds. */
    public long getCreated() {
        return created;
    }

    public String getAccountID() {
        return accountId;
    }

    public void setAccountID(String id) {
        this.accountId = id;
    }

    public String getEnvName() {
        return envName;
    }

    public void setEnvName(String name) {
        this.envName = name;
    }
}
