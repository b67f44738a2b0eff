package com.wm.app.b2b.server.jca.transactions;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.jca.ConnectionManagerProperties;
import com.wm.app.b2b.server.jca.WmConnectionManager;
import com.wm.app.b2b.server.jca.transactions.recovery.RecoveryManager;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.resource.ResourceException;
import javax.transaction.RollbackException;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** XA transactions of the running server, through the transaction manager that ISARTTransactionBridge hands the adapter runtime. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class XATransactionTest {

    @TempDir
    static Path home;

    static TransactionManager tm;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.start(home);
        tm = ISARTTransactionBridge.getInstance().getARTTransactionManager();
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    private static TestResource[] enlistTwo(String a, String b) throws Exception {
        TestResource ra = new TestResource(a, home.resolve("resources"));
        TestResource rb = new TestResource(b, home.resolve("resources"));
        tm.begin();
        ((WmTransactionManager) tm).setXRID(a);
        tm.getTransaction().enlistResource(ra);
        ((WmTransactionManager) tm).setXRID(b);
        tm.getTransaction().enlistResource(rb);
        return new TestResource[] {ra, rb};
    }

    @Test
    void commitPreparesAndCommitsBoth() throws Exception {
        TestResource[] r = enlistTwo("a1", "b1");
        tm.commit();
        assertEquals(List.of("start", "end", "prepare", "commit"), r[0].calls);
        assertEquals(List.of("start", "end", "prepare", "commit"), r[1].calls);
        assertNull(tm.getTransaction(), "the thread is let go of the transaction");
        assertNull(XARecoveryStore.getInstance().getCurrentTransactionRecords("ACTIVE"),
                "the ended transaction leaves no active record");
        assertTrue(Files.isDirectory(home.resolve("XAStore/logs")), "the recovery store lies in the home folder");
    }

    @Test
    void failedPrepareRollsBothBack() throws Exception {
        TestResource[] r = enlistTwo("a2", "b2");
        r[1].failPrepare = true;
        RollbackException e = assertThrows(RollbackException.class, () -> tm.commit());
        assertEquals("Transaction is rolled back", e.getMessage());
        assertTrue(r[0].calls.contains("rollback") && r[1].calls.contains("rollback"));
        assertFalse(r[0].calls.contains("commit"));
    }

    @Test
    void transactionPastItsTimeoutIsRolledBack() throws Exception {
        tm.setTransactionTimeout(1);
        try {
            TestResource[] r = enlistTwo("a3", "b3");
            Thread.sleep(1500);
            RollbackException e = assertThrows(RollbackException.class, () -> tm.commit());
            assertTrue(e.getMessage().contains("timed out"), e.getMessage());
            assertEquals(List.of("start", "end", "rollback"), r[0].calls);
        } finally {
            tm.setTransactionTimeout(0);
        }
    }

    @Test
    void prepareOfACommitDecidedTransactionIsToBeCommitted() throws Exception {
        String gtrid = "unresolved-committing";
        TestResource rc = new TestResource("c4", home.resolve("resources"));
        ResourceResolver.registerSource("c4", () -> rc);
        rc.prepare(new Xid() {
            public int getFormatId() {
                return 1;
            }

            public byte[] getGlobalTransactionId() {
                return gtrid.getBytes();
            }

            public byte[] getBranchQualifier() {
                return "c4".getBytes();
            }
        });
        XARecoveryStore.getInstance().storeStartTX(gtrid, new String[] {"c4"}, "UNRESOLVED");
        XARecoveryStore.getInstance().storeGlobalTXStatus(gtrid, 1, "UNRESOLVED");
        IData info = RecoveryManager.getInstance().getXAResourceInfoForXid(gtrid);
        IData branch = IDataUtil.getIDataArray(info.getCursor(), "XAResourceData")[0];
        assertEquals("true", IDataUtil.getString(branch.getCursor(), "XIDExists"), info.toString());
        assertEquals("commit", IDataUtil.getString(branch.getCursor(), "XAResourceRecommendedAction"));
    }

    /** A two-phase commit whose start record the shut-down recovery store cannot write is rolled back; last, as the store stays shut. */
    @Test
    @Order(Integer.MAX_VALUE)
    void commitWhoseStartRecordCannotBeWrittenRollsBack() throws Exception {
        XARecoveryStore.shutdown();
        TestResource[] r = enlistTwo("a5", "b5");
        assertThrows(RollbackException.class, () -> tm.commit());
        assertEquals(List.of("start", "end", "rollback"), r[0].calls);
        assertEquals(List.of("start", "end", "rollback"), r[1].calls);
        assertNull(tm.getTransaction());
    }

    @Test
    void mistakesGetTheCodesMessages() throws Exception {
        IllegalStateException none = assertThrows(IllegalStateException.class, () -> tm.commit());
        assertEquals("current thread not with any transaction", none.getMessage());

        WmConnectionManager cm = (WmConnectionManager) WmConnectionManager.getInstance();
        ResourceException notConfigured = assertThrows(ResourceException.class, () -> cm.allocateConnection(null, null));
        assertTrue(notConfigured.getMessage().contains("126.105"), notConfigured.getMessage());

        ConnectionManagerProperties p = new ConnectionManagerProperties();
        p.setMaximumPoolSize(1);
        p.setInitialPoolSize(2);
        ResourceException minAboveMax = assertThrows(ResourceException.class,
                () -> cm.setConfiguration(p, new javax.resource.spi.ManagedConnectionFactory() {
                    public Object createConnectionFactory(javax.resource.spi.ConnectionManager m) { return null; }
                    public Object createConnectionFactory() { return null; }
                    public javax.resource.spi.ManagedConnection createManagedConnection(javax.security.auth.Subject s,
                            javax.resource.spi.ConnectionRequestInfo i) { return null; }
                    public javax.resource.spi.ManagedConnection matchManagedConnections(java.util.Set s,
                            javax.security.auth.Subject su, javax.resource.spi.ConnectionRequestInfo i) { return null; }
                    public void setLogWriter(java.io.PrintWriter w) { }
                    public java.io.PrintWriter getLogWriter() { return null; }
                }, null, null));
        assertTrue(minAboveMax.getMessage().contains("126.115"), minAboveMax.getMessage());
    }
}
