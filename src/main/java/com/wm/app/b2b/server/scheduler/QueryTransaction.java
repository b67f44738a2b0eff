/*
 * Runs a query that returns rows. The Transaction constructor takes a pooled connection and
 * prepares sql, callers bind parameters through getStatement, and execute returns the query's
 * ResultSet.
 */
package com.wm.app.b2b.server.scheduler;

import java.sql.ResultSet;
import java.sql.SQLException;

/** A query on the scheduler's database. */
public class QueryTransaction extends Transaction {

    public QueryTransaction(String sql) throws SQLException {
        super(sql);
    }

    public ResultSet execute() throws SQLException {
        return statement.executeQuery();
    }
}
