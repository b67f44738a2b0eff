/*
 * Stores Sandesha2 invoker beans as rows of a table named IS_WSRM_INVOKER plus the storage
 * manager's table suffix, keyed by MESSAGE_CONTEXT_REF_KEY. Lookups by example go through
 * requestForModel, which turns the bean's set fields into a parameterized SELECT on a QueryBuilder
 * marked for update. find and findUnique run that query and map each row back through getBean,
 * handing over the model bean only when the builder reports that locking is needed. Inserts and
 * updates write the bean's context as a serialized binary stream in the CONTEXT column. Each
 * public method wraps any exception from its try block in SandeshaStorageException and closes its
 * statement and result set in finally.
 */
package com.wm.app.b2b.server.wss.rm.storage.db;

import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.util.JournalLogger;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.i18n.SandeshaMessageHelper;
import org.apache.sandesha2.storage.SandeshaStorageException;
import org.apache.sandesha2.storage.beanmanagers.InvokerBeanMgr;
import org.apache.sandesha2.storage.beans.InvokerBean;

public class PersistentInvokerBeanMgr extends PersistentBeanMgr<InvokerBean> implements InvokerBeanMgr {
    /**
     * Computed once in the constructor, so every statement built here targets the table matching
     * this manager's suffix.
     */
    private final String tableName;

    public PersistentInvokerBeanMgr(PersistentStorageManager pmgr) {
        super(pmgr);
        tableName = "IS_WSRM_INVOKER" + pmgr.getTableSuffix();
        // Registers the table and its key column with the base class's row-lock SQL, so the base
        // class uses the same key column that the lookups here filter on.
        initUpdLockSql(tableName, "MESSAGE_CONTEXT_REF_KEY");
    }

    /**
     * Builds a query-by-example: each non-null field adds one equality test, joined by AND. For
     * example, key null, sequence "S1", flags 1 and msgNo 5 give WHERE SEQUENCE_ID=? AND MSG_NO=?
     * with parameters [S1, 5].
     */
    private QueryBuilder requestForModel(InvokerBean bean) {
        QueryBuilder sql = newQueryBuilder(" SELECT * FROM " + tableName);
        // A null model returns an unfiltered SELECT that, unlike every other path, is not marked
        // for update.
        if (bean == null) return sql;
        String op = " WHERE";
        String clause;

        clause = bean.getMessageContextRefKey();
        if (clause != null) {
            sql.append(op);
            op = " AND ";
            sql.append(" MESSAGE_CONTEXT_REF_KEY=?");
            sql.addParam(clause);
            // The key column is the table's lookup key, so the builder is told an index is used;
            // on database type 2 this switches to the UPDLOCK hint instead of optimistic locking.
            sql.usingIndex();
        }
        clause = bean.getSequenceID();
        if (clause != null) {
            sql.append(op);
            op = " AND ";
            sql.append(" SEQUENCE_ID=?");
            sql.addParam(clause);
        }
        // A message number of zero is valid, so its presence is signalled by bit 1 of the flags
        // rather than by a null check. Without that bit, MSG_NO is ignored.
        if ((bean.getFlags() & 1) != 0) {
            sql.append(op);
            op = " AND ";
            sql.append(" MSG_NO=?");
            sql.addParam(bean.getMsgNo());
        }
        if (SoapUtil.isDebug())
            JournalLogger.logDebugPlus(9999, 0x58, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): requestForModel " + sql.toString());
        // Marks the query for update even when no WHERE clause was added, for example a bean with
        // all fields null and flags 0.
        return sql.forUpdate();
    }

    @Override
    InvokerBean getBean(ResultSet rs) throws Exception {
        InvokerBean invokerBean = new InvokerBean();
        invokerBean.setMessageContextRefKey(rs.getString("MESSAGE_CONTEXT_REF_KEY"));
        invokerBean.setSequenceID(rs.getString("SEQUENCE_ID"));
        invokerBean.setMsgNo(rs.getLong("MSG_NO"));
        invokerBean.setFlags(rs.getInt("FLAGS"));

        invokerBean.setContext((Serializable) getObject(rs, "CONTEXT"));
        return invokerBean;
    }

    /**
     * Returns true whether or not a row matched the key, because the update count is not checked.
     */
    public boolean delete(String key) throws SandeshaStorageException {
        if (SoapUtil.isDebug()) JournalLogger.logDebugPlus(9999, 0x58, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): delete key - " + key);
        PreparedStatement stmt = null;
        Connection dbConnection = null;

        try {
            dbConnection = getDbConnection();
            stmt = dbConnection.prepareStatement("DELETE FROM " + tableName + " WHERE MESSAGE_CONTEXT_REF_KEY=?");
            stmt.setString(1, key);
            stmt.executeUpdate();
        } catch (Exception ex) {
            throw new SandeshaStorageException(ex);
        } finally {
            close(stmt);
        }
        if (SoapUtil.isDebug()) JournalLogger.logDebugPlus(9999, 0x58, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): delete key - " + key + " completed");
        return true;
    }

    public List<InvokerBean> find(InvokerBean bean) throws SandeshaStorageException {
        QueryBuilder sql = requestForModel(bean);
        ArrayList<InvokerBean> lst = new ArrayList<InvokerBean>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection dbConnection = null;
        try {
            dbConnection = getDbConnection();
            stmt = sql.prepareStatement(dbConnection);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Rows for which the two-argument getBean returns null are skipped, so the list
                // can be shorter than the number of rows the query returned.
                InvokerBean candidate = getBean(rs, sql.shouldLock() ? bean : null);
                if (candidate != null) lst.add(candidate);
            }
        } catch (Exception ex) {
            throw new SandeshaStorageException(ex);
        } finally {
            close(rs);
            close(stmt);
        }
        if (SoapUtil.isDebug()) JournalLogger.logDebugPlus(9999, 0x58, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): find bean - " + bean + " result size - " + lst.size());
        return lst;
    }

    /**
     * The bean's key, sequence, message number, flags and serialized context each go into their
     * own column.
     */
    public boolean insert(InvokerBean bean) throws SandeshaStorageException {
        if (SoapUtil.isDebug()) JournalLogger.logDebugPlus(9999, 0x58, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): insert bean - " + bean);
        PreparedStatement pstmt = null;
        Connection dbConnection = null;
        try {
            dbConnection = getDbConnection();
            pstmt = dbConnection.prepareStatement("INSERT INTO " + tableName + "(MESSAGE_CONTEXT_REF_KEY,SEQUENCE_ID,CONTEXT,MSG_NO,FLAGS)VALUES(?,?,?,?,?)");
            pstmt.setString(1, bean.getMessageContextRefKey());
            pstmt.setString(2, bean.getSequenceID());
            // JDBC binds by index, so the parameters can be set in any order; the context in slot
            // 3 is bound last, once it has been serialized.
            pstmt.setLong(4, bean.getMsgNo());
            pstmt.setInt(5, bean.getFlags());

            ByteArrayInputStream bais = serialize(bean.getContext());
            // available() on a fresh ByteArrayInputStream is the full byte count, which gives the
            // stream length the driver needs.
            pstmt.setBinaryStream(3, bais, bais.available());
            pstmt.executeUpdate();
        } catch (Exception ex) {
            throw new SandeshaStorageException(ex);
        } finally {
            close(pstmt);
        }
        if (SoapUtil.isDebug()) JournalLogger.logDebugPlus(9999, 0x58, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): insert bean - " + bean + " completed");
        return true;
    }

    public InvokerBean retrieve(String key) throws SandeshaStorageException {
        if (SoapUtil.isDebug()) JournalLogger.logDebugPlus(9999, 0x58, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): retreive key - " + key);
        InvokerBean invokerBean = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection dbConnection = null;

        try {
            dbConnection = getDbConnection();
            // Selects by the key column with a lock request; depending on the builder's database
            // type this becomes FOR UPDATE, an UPDLOCK hint, or a plain read.
            QueryBuilder sql = query("SELECT * FROM " + tableName + " WHERE MESSAGE_CONTEXT_REF_KEY=?").forUpdate().usingIndex();
            stmt = sql.prepareStatement(dbConnection);
            stmt.setString(1, key);
            stmt.setMaxRows(1);
            rs = stmt.executeQuery();
            // A missing key returns null here, before the result is logged.
            if (!rs.next()) return invokerBean;
            invokerBean = getBean(rs, sql.shouldLock());
        } catch (Exception ex) {
            throw new SandeshaStorageException(ex);
        } finally {
            close(rs);
            close(stmt);
        }
        if (SoapUtil.isDebug()) JournalLogger.logDebugPlus(9999, 0x58, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): retreive key - " + key + " result - " + invokerBean);
        return invokerBean;
    }

    public boolean update(InvokerBean bean) throws SandeshaStorageException {
        if (SoapUtil.isDebug()) JournalLogger.logDebugPlus(9999, 0x58, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): update bean - " + bean);
        PreparedStatement pstmt = null;
        Connection dbConnection = null;
        try {
            dbConnection = getDbConnection();
            // Rewrites every non-key column from the bean, so fields left unset in the bean
            // overwrite the stored values. Matching zero rows still returns true.
            pstmt = dbConnection.prepareStatement("UPDATE " + tableName + " SET SEQUENCE_ID=?,CONTEXT=?,MSG_NO=?,FLAGS=? WHERE MESSAGE_CONTEXT_REF_KEY=?");

            pstmt.setString(1, bean.getSequenceID());
            pstmt.setLong(3, bean.getMsgNo());
            pstmt.setInt(4, bean.getFlags());
            pstmt.setString(5, bean.getMessageContextRefKey());
            ByteArrayInputStream bais = serialize(bean.getContext());
            pstmt.setBinaryStream(2, bais, bais.available());
            pstmt.executeUpdate();
        } catch (Exception ex) {
            throw new SandeshaStorageException(ex);
        } finally {
            close(pstmt);
        }
        if (SoapUtil.isDebug()) JournalLogger.logDebugPlus(9999, 0x58, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): update bean - " + bean + " completed");
        return true;
    }

    public InvokerBean findUnique(InvokerBean bean) throws SandeshaException {
        if (SoapUtil.isDebug()) JournalLogger.logDebugPlus(9999, 0x58, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): find unique bean - " + bean);
        QueryBuilder sql = requestForModel(bean);
        InvokerBean result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection dbConnection = null;
        try {
            dbConnection = getDbConnection();
            stmt = sql.prepareStatement(dbConnection);
            // Two rows are enough to prove that the result is not unique, so the driver never
            // fetches more.
            stmt.setMaxRows(2);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (result != null) {
                    // The conflicting row is read with the one-argument getBean, which takes no
                    // locking bean, only to build the message. The SandeshaException is caught
                    // below and rethrown wrapped in SandeshaStorageException.
                    String message = SandeshaMessageHelper.getMessage("nonUniqueResult", result.toString(), getBean(rs).toString());
                    throw new SandeshaException(message);
                }
                // Only the first matching row is kept. When no row matches, the method returns
                // null.
                result = getBean(rs, sql.shouldLock() ? bean : null);
            }
        } catch (Exception ex) {
            throw new SandeshaStorageException(ex);
        } finally {
            close(rs);
            close(stmt);
        }
        if (SoapUtil.isDebug()) JournalLogger.logDebugPlus(9999, 0x58, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): find unique bean - " + bean + " result -" + result);
        return result;
    }
}
