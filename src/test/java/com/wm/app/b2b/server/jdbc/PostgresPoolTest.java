/*
 * Runs the server with its ISInternal function on a pool to a separate PostgreSQL server, and
 * skips the class when PostgreSQL is not installed. Before the start, start launches the database,
 * creates the data store and distributed lock tables, and lets PostgresServer write the pool and
 * function files into the home. The single test then checks the pool's status, its vendor and its
 * limit of five connections, and makes a DataStore round trip through the pool.
 */
package com.wm.app.b2b.server.jdbc;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.talrero.sc.distributedlocking.LockType;
import com.wm.app.b2b.server.DataStore;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.b2b.server.testing.PostgresServer;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;
import java.nio.file.Path;
import java.sql.Connection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ISInternal function on a pool to a PostgreSQL server, set up by config/jdbc/pool and function files. */
class PostgresPoolTest {

    @TempDir
    static Path home;

    static PostgresServer pg;

    @BeforeAll
    static void start() throws Exception {
        // assumeTrue aborts the class as skipped rather than failed; pg then stays null, which is
        // why stop checks it before closing.
        assumeTrue(PostgresServer.binDir() != null, "PostgreSQL is not installed (.ci/run installs it)");
        pg = PostgresServer.start();
        pg.execute("CREATE TABLE IS_DATASTORE (DATASTORE_ID SERIAL PRIMARY KEY, STORAGE_CONTEXT VARCHAR(255) NOT NULL,"
                + " STORAGE_KEY VARCHAR(512) NOT NULL, VALUE BYTEA, CTRL_INSERT_DT TIMESTAMP, CTRL_UPDATE_DT TIMESTAMP,"
                + " UNIQUE (STORAGE_CONTEXT, STORAGE_KEY))",
                "CREATE TABLE WM_SHAR_DIST_LOCK (SHAR_LOCK_ID VARCHAR(64) PRIMARY KEY, LOCK_TYPE CHAR(1) NOT NULL,"
                + " TARGET_ID VARCHAR(1024) NOT NULL, HOLDER_ID VARCHAR(1024) NOT NULL, CREATED BIGINT NOT NULL)");
        pg.configureISInternal(home);
        // The pool and function files have to be in the home before this start, which reads them.
        BehindLicence.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        BehindLicence.stop();
        if (pg != null) {
            pg.close();
        }
    }

    @Test
    void poolServesConnectionsWithTheVendorAndTheDataStoreWorks() throws Exception {
        IData info = IDataFactory.create();
        JDBCConnectionManager.getPoolInfo("ISInternal", 1000, info);
        // Five connections at most, as set by the written pool file.
        assertEquals("Active", IDataUtil.getString(info.getCursor(), "status"));
        assertEquals("5", IDataUtil.getString(info.getCursor(), "maxConnections"));
        IJDBCConnPool pool = JDBCConnectionManager.getConnPool("ISInternal");
        assertEquals(7, pool.getDBVendor(), "postgresql");

        // connections come and go: handed out up to the maximum, then given back
        Connection[] held = new Connection[5];
        // Takes all five connections the pool allows, so that none is left free.
        for (int i = 0; i < held.length; i++) {
            held[i] = pool.getConnection(1000);
            assertNotNull(held[i]);
        }
        // A sixth request returns null once its wait ends, not an exception.
        assertNull(pool.getConnection(200), "none beyond the maximum");
        for (Connection c : held) {
            pool.releaseConnection(c);
        }
        // Every connection is back after the releases.
        assertEquals(5, pool.avail());

        IData doc = IDataFactory.create();
        IDataUtil.put(doc.getCursor(), "n", "42");
        DataStore.insert("pg.ctx", "k", doc);
        // Reads the document back under an exclusive lock, and unlocks it so the lock does not
        // outlive the test.
        IData read = DataStore.select("pg.ctx", "k", LockType.EXCLUSIVE, 1000);
        assertEquals("42", IDataUtil.getString(read.getCursor(), "n"));
        DataStore.unlock("pg.ctx", "k");
    }
}
