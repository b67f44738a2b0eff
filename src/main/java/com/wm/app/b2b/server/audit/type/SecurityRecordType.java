/*
 * Record type of the WMSECURITY audit table. Each nested class fixes one field: its entry name, a
 * second upper-case name, its SQL type, a flag and a size. The static array gets the registered
 * instances of these fields from the type manager by class name, in column order. The constructor
 * hands that array and the table name to the base record type.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Record type of the security audit log (table WMSECURITY): the client address, the user, the
 * event type, message and result, and for OAuth requests the client application, service and
 * request size. Its field types are the nested classes below.
 */
public class SecurityRecordType extends WmAuditRecordType {

    /**
     * Unlike the single-name field types, these classes pass a second, upper-case name as well as
     * the entry name.
     */
    public static class ClientIdField extends AuditFieldType {
        public ClientIdField() {
            super("ClientID", "CLIENTID", Types.VARCHAR, true, 1024);
        }
    }

    public static class UserField extends AuditFieldType {
        public UserField() {
            super("UserID", "USERID", Types.VARCHAR, true, 255);
        }
    }

    public static class TypeField extends AuditFieldType {
        public TypeField() {
            super("TYPE", "TYPE", Types.VARCHAR, true, 255);
        }
    }

    public static class MessageField extends AuditFieldType {
        public MessageField() {
            super("MESSAGE", "MESSAGE", Types.VARCHAR, true, 4000);
        }
    }

    public static class ResultField extends AuditFieldType {
        public ResultField() {
            super("RESULT", "RESULT", Types.VARCHAR, true, 32);
        }
    }

    public static class ServiceNameField extends AuditFieldType {
        public ServiceNameField() {
            super("ServiceName", "SERVICENAME", Types.VARCHAR, true, 4000);
        }
    }

    public static class RequestSizeField extends AuditFieldType {
        public RequestSizeField() {
            // A size of 0 is given here, as for the other non-text types such as TIMESTAMP and
            // INTEGER.
            super("RequestSize", "REQUESTSIZE", Types.BIGINT, true, 0);
        }
    }

    /**
     * Static initializers run in text order, so this must stay above flds, which calls it.
     */
    private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();
    /**
     * The order of the entries is the order of the fields of the record type. One entry is looked
     * up by a class-name string rather than by a nested class.
     */
    private static IWmAuditFieldType[] flds = {
        mgr.getAuditFieldType(ClientIdField.class.getName()),
        mgr.getAuditFieldType(UserField.class.getName()),
        mgr.getAuditFieldType(TypeField.class.getName()),
        mgr.getAuditFieldType(MessageField.class.getName()),
        mgr.getAuditFieldType(ResultField.class.getName()),
        mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ClientApplicationFieldType"),
        mgr.getAuditFieldType(ServiceNameField.class.getName()),
        mgr.getAuditFieldType(RequestSizeField.class.getName()),
    };

    /**
     * The table name passed here is the one the record type carries for its rows.
     */
    public SecurityRecordType() {
        super("WMSECURITY", flds);
    }
}
