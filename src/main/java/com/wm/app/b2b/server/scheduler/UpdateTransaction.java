package com.wm.app.b2b.server.scheduler;

import java.sql.SQLException;

/** An update of the scheduler's database; execute() returns the number of rows changed. */
public class UpdateTransaction extends Transaction {

    public UpdateTransaction(String sql) throws SQLException {
        super(sql);
    }

    public int execute() throws SQLException {
        return statement.executeUpdate();
    }
}
