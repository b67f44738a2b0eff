package com.wm.app.b2b.server.audit.reader;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.wm.app.audit.impl.AuditFieldType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.jdbc.IJDBCConnPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Reads audit records back from the table of their record type.
 */
public class AuditLogJDBCReader {

    private final IJDBCConnPool pool;
    private final String loggerName;
    private final IWmAuditRecordType recordType;

    public AuditLogJDBCReader(IJDBCConnPool pool, String loggerName, IWmAuditRecordType recordType) {
        this.pool = pool;
        this.loggerName = loggerName;
        this.recordType = recordType;
    }

    /**
     * At most numEntries records (all when it is not positive) between the dates when given,
     * newest first when reverse is true.
     */
    public List<IData> read(int numEntries, boolean reverse, Date start, Date end) throws SQLException {
        IWmAuditFieldType[] types = recordType.getFieldTypes();
        StringBuilder sql = new StringBuilder("SELECT AUDITTIMESTAMP, SERVERID, ROOTCONTEXTID, PARENTCONTEXTID, CONTEXTID");
        for (IWmAuditFieldType t : types) {
            sql.append(", ").append(t.getColumnName());
        }
        sql.append(" FROM ").append(recordType.getName()).append(" WHERE AUDITTIMESTAMP >= ?");
        if (end != null) {
            sql.append(" AND AUDITTIMESTAMP <= ?");
        }
        sql.append(" ORDER BY AUDITTIMESTAMP ").append(reverse || numEntries > 0 ? "DESC" : "ASC");
        List<IData> entries = new ArrayList<>();
        Connection conn = pool.getConnection();
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            ps.setTimestamp(1, new Timestamp(start == null ? 0 : start.getTime()));
            if (end != null) {
                ps.setTimestamp(2, new Timestamp(end.getTime()));
            }
            if (numEntries > 0) {
                ps.setMaxRows(numEntries);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    IData entry = IDataFactory.create();
                    IDataCursor c = entry.getCursor();
                    for (int i = 0; i < AuditLogFileReader.HEADER_KEYS.length; i++) {
                        c.insertAfter(AuditLogFileReader.HEADER_KEYS[i], rs.getString(i + 1));
                    }
                    for (int i = 0; i < types.length; i++) {
                        String key = types[i] instanceof AuditFieldType ? ((AuditFieldType) types[i]).getSourceKey() : types[i].getColumnName();
                        c.insertAfter(key, rs.getObject(AuditLogFileReader.HEADER_KEYS.length + i + 1));
                    }
                    c.destroy();
                    entries.add(entry);
                }
            }
        } finally {
            pool.releaseConnection(conn);
        }
        if (!reverse && numEntries > 0) {
            Collections.reverse(entries);
        }
        return entries;
    }

    public String getLoggerName() {
        return loggerName;
    }
}
