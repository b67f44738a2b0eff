package com.wm.jdbc;

/**
 * Is told about changes of the state of the JDBC pools.
 */
public interface IJDBCConnPoolChangeListener {

    /** The pool of the function went into (true) or out of (false) fail-fast mode. */
    void setFailFast(String funcAlias, boolean inFailFast);
}
