package com.wm.app.audit;

import com.wm.data.IData;

/**
 * The auditing of one invocation: a stack of context ids (the innermost last), the stack of
 * those already written to the audit log, and the publishing of audit records under them.
 */
public interface IAuditRuntime extends Cloneable {

    void publishAudit(IData event) throws AuditException;

    void publishAudit(IData event, boolean validate) throws AuditException;

    void publishAudit(IData[] event) throws AuditException;

    void publishAudit(IData[] event, boolean validate) throws AuditException;

    void publishAudit(IData header, IData[] body) throws AuditException;

    /** Pushes a new context id and returns it. */
    String pushContext();

    void pushContext(String contextId);

    String popContext();

    String[] getContextStack();

    void setContextStack(String[] contexts);

    void pushAuditedContext(String contextId);

    String popAuditedContext();

    String[] getAuditedContextStack();

    void setAuditedContextStack(String[] contexts);

    String getCurrentAuditedContextId();

    Object clone();
}
