/*
 * Holds the English text for audit exception messages, keyed by identifiers of the form
 * "BAA.xxxx.yyyy", as a ListResourceBundle. The bundle machinery calls getContents and resolves a
 * key to its template, so callers look messages up by key and the locale-specific lookup picks
 * this class as the base bundle. Templates carry positional placeholders such as {2} that the
 * caller's arguments fill in MessageFormat style. Most templates start numbering at {2}, while the
 * group from BAA.0000.0053 to BAA.0000.0064 starts at {0}, so a caller must supply arguments in
 * the positions each template expects.
 */
package com.wm.app.audit.resources;

import java.util.ListResourceBundle;

/**
* Resource bundle for the audit exception text.
*/

public class AuditExcpMsgs extends ListResourceBundle {
    
    /**
     * ListResourceBundle calls this method to build its key lookup, so every key and text template
     * this bundle can return has to come from the returned array.
     */
    @Override
    public Object[][] getContents() {
        // Returns the shared static array itself, not a copy, so any change a caller makes to its
        // rows would change the messages for every later lookup.
        return contents;
    }

    /**
     * Each row is a pair of key and template string. Keys must be unique, because the bundle's
     * lookup stores one value per key. The templates of the BAA.0001 group begin with
     * "RuntimeException:" as part of the text itself. A message is looked up by key and its
     * placeholders are then formatted: for example, key BAA.0000.0018 with the value "orders" in
     * argument position 2 gives "schema orders does not exist.".
     */
    static final Object[][] contents = 
    {
        { "BAA.0002.0000", "Wrapped Exception:" },
        { "BAA.0000.0001", "object has been closed, operation not allowed." },
        { "BAA.0000.0002", "runtime configuration {2} version {3} not found in repository." },
        { "BAA.0000.0003", "no schema associations for configuration {2} version {3}." },
        { "BAA.0000.0004", "no runtime configuration associations for schema {2} version {3}." },
        { "BAA.0000.0005", "unsupported input object type class={2} for attribute {3}, entity {4}, schema {5}." },
        { "BAA.0000.0006", "invalid target type {2} for attribute {3}, entity {4}, schema {5}." },
        { "BAA.0000.0007", "invalid source type {2} for attribute {3}, entity {4}, schema {5}." },
        { "BAA.0000.0008", "invalid type conversion from {2} to {3} for attribute {4}, entity {5}, schema {6}." },
        { "BAA.0000.0009", "runtime configuration {2} already exists in repository." },
        { "BAA.0000.0010", "unknown runtime configuration type {2}." },
        { "BAA.0000.0011", "attribute {2} does not exist in entity {3}." },
        { "BAA.0000.0012", "duplicate attribute {2} exists in entity {3}." },
        { "BAA.0000.0013", "entity {2} does not exist in schema {3} version {4}." },
        { "BAA.0000.0014", "runtime configuration {2} already assoicated with schema {3} version {4}." },
        { "BAA.0000.0015", "entity {2} already defined in schema {3} version {4}." },
        { "BAA.0000.0016", "audit event missing required attribute {2} for entity {3} in schema {4} version {5}." },
        { "BAA.0000.0017", "schema {2} already exists." },
        { "BAA.0000.0018", "schema {2} does not exist." },
        { "BAA.0000.0019", "JDBC runtime configuration JDBC Driver parameter missing." },
        { "BAA.0000.0020", "JDBC runtime configuration has been closed, operation failed." },
        { "BAA.0000.0021", "JDBC setNull, invalid target type {2}." },
        { "BAA.0000.0022", "invalid input type class {2} or value {3} for conversion to {4}." },
        { "BAA.0000.0023", "Repo: audit event context id missing." },
        { "BAA.0000.0024", "Repo: runtime configuration closed, operation failed." },
        { "BAA.0000.0025", "JDBC setParm, invalid conversion for column {2} from {3} to {4}." },
        { "BAA.0000.0026", "FS: audit event context id missing." },
        { "BAA.0000.0027", "FS: runtime configuration closed, operation failed." },
        { "BAA.0000.0028", "audit event rejected and no reject listener defined." },
        { "BAA.0000.0029", "audit event for schema {2} version {3} has no runtime configurations defined, event rejected."},
        { "BAA.0000.0030", "no audit context defined, context stack is empty."},
        { "BAA.0000.0031", "input length ({2}) greater than target length ({3}) for attribute {4}, entity {5}, schema {6}." },
        { "BAA.0000.0032", "JDBC connection pool was not created." },
        { "BAA.0000.0033", "runtime configuration {2} does not exist in repository." },
        { "BAA.0000.0034", "Invalid Entity read from Audit File - {2} does not match {3}." },
        { "BAA.0000.0035", "delete failed, runtime configuration {2} is associated to one more schemas." },
        { "BAA.0000.0036", "JDBC connection pool manager was not created." },
        { "BAA.0000.0037", "Invalid format for context ID.  Must conform to the ISO 11578 UUID specification." },
        { "BAA.0000.0038", "Invalid configuration object, is null." },
        { "BAA.0000.0039", "Invalid schema object, is null." },
        { "BAA.0000.0040", "Audit record is null." },
        { "BAA.0000.0041", "NULL not allowed for audit event missing required attribute {2} for entity {3} in schema {4} version {5}." },
        { "BAA.0000.0042", "No matching entity in schema {2} for event {3}." },
        { "BAA.0000.0043", "class mismatch; IData class={2}, this class={3}" },
        { "BAA.0000.0044", "Audit factory shutdown or not initialized" },
        { "BAA.0000.0045", "Audit pool min/max value invalid, (min <= max; min >= 0; max > 0)." },
        { "BAA.0000.0046", "could not get a JDBC connection from the pool." },
        { "BAA.0000.0047", "Warning: Pending audit events {2} is {3}% of threshold {4}." },
        { "BAA.0000.0048", "Could not create configuration directory {2}." },
        { "BAA.0000.0049", "Could not create destination \"{2}\" for {3}." },
        { "BAA.0000.0050", "Could not create destination \"{2}\" for {3}. Destination may refer to a JDBC Pool alias that does not exist or is not configured." },
        { "BAA.0000.0051", "{2}: Destination name cannot be null." },
        { "BAA.0000.0052", "{2}: Destination URI cannot be null." },
        { "BAA.0000.0053", "Audit record is invalid.  Missing {0} key." },
        { "BAA.0000.0054", "Audit logger {0} could not be created." },
        { "BAA.0000.0055", "Auditing failed in the middle of a batch of audit records. {0} records were successfully logged. {1} records were not logged and were written to the failed audit log." },
        { "BAA.0000.0056", "Auditing failed in the middle of a batch of audit records. {0} records were successfully logged. {1} records were not logged and could not be written to the failed audit log." },
        { "BAA.0000.0057", "Auditing failed.  The audit record was written to the failed audit log." },
        { "BAA.0000.0058", "Auditing failed and the system was unable to write to the failed audit log" },
        { "BAA.0000.0059", "Audit record contains an invalid field type: {0}" },
        { "BAA.0000.0060", "Audit record contains an invalid field: {0}" },
        { "BAA.0000.0061", "This context has already been used in the current context stack." },
        { "BAA.0000.0062", "Unable to create a record type for {0}." },
        { "BAA.0000.0063", "Unable to create an instance of the {0} record." },
        { "BAA.0000.0064", "Unable to get field types for the {0} record ." },
        { "BAA.0000.0065", "No valid record and field delimiter strings declared for {2}; provided values are: recordDelimiterString={3}, fieldDelimiterString={4}."},
        { "BAA.0001.0100", "RuntimeException: no entities defined for schema {2}" },
        { "BAA.0001.0101", "RuntimeException: no attributes defined for entity {2}" },
        { "BAA.0001.0102", "RuntimeException: no config associations defined" },
        { "BAA.0001.0103", "RuntimeException: no schema definitions found" },
        { "BAA.0001.0104", "RuntimeException: missing config type parm for {2} type {3}" },
    };
}
