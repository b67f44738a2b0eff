package com.wm.jdbc;

import com.wm.data.IData;

/**
 * Settings of a JDBC function of the server (such as auditing or the message history): the pool it uses.
 */
public interface IJDBCFunctionConfig {

    void setFromData( IData data );
    IData getAsData();
    String getName();
    String getConnPoolAlias();
    void setConnPoolAlias( String alias );
    boolean isAutoCommit();
    boolean isStmtCacheEnabled();
    int getIsolationLevel();
    String getDescription();
    boolean isFailFastModeEnabled();
    boolean isFailFastExposed();
}
