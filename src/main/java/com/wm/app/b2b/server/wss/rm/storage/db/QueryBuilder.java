package com.wm.app.b2b.server.wss.rm.storage.db;

import com.wm.app.b2b.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assembles SQL text with positional parameters and adds the locking syntax the database type
 * needs.
 */
class QueryBuilder {
    // Matches SELECT statements. Group 1 matches the statement minus any
    // WHERE clause. Group 2 matches the WHERE clause.
    private static final Pattern SELECT_HINT = Pattern.compile("(?xi) \\s* (SELECT \\s+ .+? \\s+ FROM \\s+ \\w+) (?: \\s+ (WHERE \\s+ .+) )?");
    private final StringBuilder query = new StringBuilder();
    private final List<Object> params = new ArrayList<Object>();
    /**
     * 0 until withDbType is called, which takes the default branch: FOR UPDATE with an updatable
     * result set.
     */
    private int dbType = 0;
    private boolean forUpdate;
    private boolean usingIndex;

    public QueryBuilder() {
    }

    public QueryBuilder(String sql) {
        this();
        append(sql);
    }

    QueryBuilder withDbType(int dbType) {
        this.dbType = dbType;
        return this;
    }

    public QueryBuilder append(String text) {
        query.append(text);
        return this;
    }

    public QueryBuilder addParam(Object value) {
        params.add(value);
        return this;
    }

    /**
     * Marks this query as needing an optimistic lock.
     */
    public QueryBuilder forUpdate(boolean forUpdate) {
        this.forUpdate = forUpdate;
        return this;
    }

    /**
     * @see #forUpdate(boolean)
     */
    public QueryBuilder forUpdate() {
        forUpdate = true;
        return this;
    }

    /**
     * Called by lookup methods to indicate that the query will be using
     * a unique (primary key) index on the table. For database type 2 this
     * disables optimistic locking and makes the query use the UPDLOCK hint.
     */
    public QueryBuilder usingIndex() {
        usingIndex = true;
        return this;
    }

    /**
     * Returns true if the query requested optimistic locking and
     * optimistic locking is needed based on the database type and flags.
     */
    public boolean shouldLock() {
        // For types other than 1, 2 and 8, locking follows forUpdate alone.
        if ((dbType == 1) || (dbType == 8)) {
            // Database types 1 and 8 never use optimistic locking
            return false;
        } else if (dbType == 2) {
            // With the unique index, the UPDLOCK hint locks the row instead, so no further check
            // is needed.
            return forUpdate && (!usingIndex);
        } else {
            return forUpdate;
        }
    }

    private String query() {
        if (dbType != 2) {
            return forUpdate ? query + " FOR UPDATE" : query.toString();
        }
        // Database type 2 - try to add the UPDLOCK hint instead of "FOR UPDATE".
        Matcher m = SELECT_HINT.matcher(query);
        // If the text doesn't match the pattern, it runs unchanged with no lock hint, and a stack
        // trace is printed.
        if (!m.matches()) {
            new Exception("Couldn't parse SELECT statement: " + query).printStackTrace();
            return query.toString();
        }
        // For example, "SELECT * FROM T WHERE K=?" becomes "SELECT * FROM T WITH (UPDLOCK) WHERE
        // K=?".
        return (!forUpdate || !usingIndex) ? query.toString() :
            m.replaceFirst("$1 WITH (UPDLOCK) $2");
    }

    private int resultSetType() {
        if ((dbType == 1) || (dbType == 8)) {
            return ResultSet.CONCUR_READ_ONLY;
        } else if (dbType == 2) {
            return ResultSet.CONCUR_READ_ONLY;
        } else {
            // Only the FOR UPDATE path asks for an updatable result set.
            return forUpdate ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY;
        }
    }

    public PreparedStatement prepareStatement(Connection con) throws SQLException {
        PreparedStatement stmt = con.prepareStatement(query(), ResultSet.TYPE_FORWARD_ONLY, resultSetType());
        try {
            // JDBC parameters are 1-based, so list entry i binds to position i + 1.
            for (int i = 0; i < params.size(); i++) {
                Object val = params.get(i);
                if (val == null) {
                    // A null value is bound as a VARCHAR null, since setObject(null) gives the
                    // driver no type to infer.
                    stmt.setNull(i + 1, java.sql.Types.VARCHAR);
                } else {
                    stmt.setObject(i + 1, val);
                }
            }
        } catch (SQLException e) {
            // The statement is closed before rethrowing, because the caller never receives it to
            // close.
            DBUtil.close(stmt);
            throw e;
        }
        return stmt;
    }

    /**
     * This method is intended for diagnostic purposes only.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return query.toString();
    }
}
