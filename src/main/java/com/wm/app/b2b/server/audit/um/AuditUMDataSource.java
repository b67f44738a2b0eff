package com.wm.app.b2b.server.audit.um;

import java.io.Serializable;

/**
 * What the server binds in its naming context for a messaging connection alias, so that an
 * audit queue whose provider URI names the alias finds the alias to connect through.
 */
public class AuditUMDataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String aliasName;

    public AuditUMDataSource(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getConnectionAliasName() {
        return aliasName;
    }

    public String toString() {
        return "AuditUMDataSource[" + aliasName + "]";
    }
}
