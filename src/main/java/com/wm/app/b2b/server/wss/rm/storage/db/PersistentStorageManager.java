package com.wm.app.b2b.server.wss.rm.storage.db;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.storage.SandeshaStorageException;
import org.apache.sandesha2.storage.Transaction;
import org.apache.sandesha2.storage.beanmanagers.InvokerBeanMgr;
import org.apache.sandesha2.storage.inmemory.InMemoryStorageManager;

/**
 * The reliable messaging storage of the database type. The messages waiting to be invoked are
 * kept in the IS_WSRM_INVOKER table of the JDBC pool of the "WSRM" function (one table per side:
 * the suffix is "_S" for the server and "_C" for the client); the sequence state is kept as the
 * in-memory storage keeps it. Each thread has at most one open database transaction.
 */
public class PersistentStorageManager extends InMemoryStorageManager
{
    /** The JDBC function whose pool holds the tables. */
    public static final String JDBC_FUNCTION = "WSRM";

    /** Database types: 1 any, 2 SQL Server (row locks by UPDLOCK). */
    public static final int DB_GENERIC = 1;
    public static final int DB_SQLSERVER = 2;

    private final boolean isServer;
    private final ThreadLocal<JDBCTransaction> transaction = new ThreadLocal<JDBCTransaction>();
    private final PersistentInvokerBeanMgr invokerBeanMgr;
    private int dbType = -1;

    public PersistentStorageManager(ConfigurationContext context, boolean isServer) throws SandeshaException
    {
        super(context);
        this.isServer = isServer;
        this.invokerBeanMgr = new PersistentInvokerBeanMgr(this);
    }

    public String getTableSuffix()
    {
        return isServer ? "_S" : "_C";
    }

    /** A new connection of the pool. */
    public Connection dbConnect() throws SandeshaStorageException
    {
        try {
            return JDBCConnectionManager.getConnection(JDBC_FUNCTION);
        } catch (SQLException e) {
            throw new SandeshaStorageException(e);
        }
    }

    /** The connection of the transaction of this thread, or null when the thread has none. */
    public Connection getDbConnection()
    {
        JDBCTransaction t = transaction.get();
        return t == null ? null : t.getDbConnection();
    }

    public synchronized int getDbType()
    {
        if (dbType < 0) {
            dbType = DB_GENERIC;
            Connection c = null;
            try {
                c = dbConnect();
                String product = c.getMetaData().getDatabaseProductName();
                if (product != null && product.toLowerCase().contains("sql server")) dbType = DB_SQLSERVER;
            } catch (Exception e) {
                Server.logError(e);
            } finally {
                if (c != null) {
                    try {
                        JDBCConnectionManager.releaseConnection(JDBC_FUNCTION, c);
                    } catch (SQLException e) {
                        Server.logError(e);
                    }
                }
            }
        }
        return dbType;
    }

    /** Called by the transaction of this thread when it is done. */
    public void removeTransaction()
    {
        transaction.remove();
    }

    /** The transaction of this thread: the in-memory one of the sequence state and the database one. */
    public Transaction getTransaction()
    {
        final Transaction memory = super.getTransaction();
        JDBCTransaction t = transaction.get();
        if (t == null || !t.isActive()) {
            try {
                t = new JDBCTransaction(this);
            } catch (SQLException | SandeshaStorageException e) {
                throw new IllegalStateException("Cannot open a reliable messaging transaction: " + e.getMessage(), e);
            }
            transaction.set(t);
        }
        final JDBCTransaction database = t;
        return new Transaction()
        {
            public void commit() throws SandeshaStorageException
            {
                try {
                    database.commit();
                } finally {
                    memory.commit();
                }
            }

            public void rollback() throws SandeshaStorageException
            {
                try {
                    database.rollback();
                } finally {
                    memory.rollback();
                }
            }

            public boolean isActive()
            {
                return memory.isActive() || database.isActive();
            }
        };
    }

    public InvokerBeanMgr getInvokerBeanMgr()
    {
        return invokerBeanMgr;
    }

    public boolean hasUserTransaction(MessageContext message)
    {
        return false;
    }

    public boolean requiresMessageSerialization()
    {
        return false;
    }
}
