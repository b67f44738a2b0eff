package com.talrero.sc.auditing.api;

/**
 * Knows the audit field and record types by class name and makes records of them.
 */
public interface IWmAuditTypeManager {

    IWmAuditFieldType getAuditFieldType(String className);

    IWmAuditRecordType getAuditRecordType(String className);

    IWmAuditRecord createAuditRecord(String recordTypeClassName);
}
