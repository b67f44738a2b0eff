package com.wm.app.b2b.server.jca.transactions;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.app.b2b.server.testing.BehindLicence;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.transaction.TransactionManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server that stops between the commits of a two-phase commit: at its next start, recovery reads
 * the transaction's record and commits the branch that was left prepared. Each start is a process
 * of its own (main below), with the test resources registered under the names they were enlisted by.
 */
class XARecoveryTest {

    @TempDir
    Path home;

    @Test
    void recoveryCompletesTheCommitAfterRestart() throws Exception {
        assertEquals(3, run("crash"), "the server stops in the middle of the commit");
        Path dir = home.resolve("resources");
        assertEquals(1, new TestResource("ra", dir).committed().size(), "the first resource committed");
        assertTrue(Files.exists(dir.resolve("rb.prepared")), "the second keeps its prepared branch");

        assertEquals(0, run("recover"), Files.readString(home.resolve("console.txt")));
        assertEquals(new TestResource("ra", dir).committed(), new TestResource("rb", dir).committed(),
                "recovery committed the second resource's branch of the same transaction");
        assertFalse(Files.exists(dir.resolve("rb.prepared")));
        assertTrue(BehindLicence.log(home).contains("Recovering 1 incomplete XA transaction(s)"));
    }

    private int run(String phase) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), XARecoveryTest.class.getName(),
                home.toString(), phase).redirectErrorStream(true).redirectOutput(home.resolve("console.txt").toFile()).start();
        assertTrue(p.waitFor(90, TimeUnit.SECONDS), phase);
        return p.exitValue();
    }

    /** One start of the server: "crash" stops it in a commit, "recover" waits for recovery's end. */
    public static void main(String[] args) throws Exception {
        Path home = Path.of(args[0]);
        TestResource ra = new TestResource("ra", home.resolve("resources"));
        TestResource rb = new TestResource("rb", home.resolve("resources"));
        ResourceResolver.registerSource("ra", () -> ra);
        ResourceResolver.registerSource("rb", () -> rb);
        BehindLicence.start(home);
        if (args[1].equals("crash")) {
            TransactionManager tm = ISARTTransactionBridge.getInstance().getARTTransactionManager();
            tm.begin();
            ((WmTransactionManager) tm).setXRID("ra");
            tm.getTransaction().enlistResource(ra);
            ((WmTransactionManager) tm).setXRID("rb");
            tm.getTransaction().enlistResource(rb);
            rb.haltOnCommit = true;
            tm.commit();
            System.exit(1);
        }
        long end = System.currentTimeMillis() + 60_000;
        while ((rb.committed().isEmpty() || XARecoveryStore.getInstance().getCurrentTransactionRecords("ACTIVE") != null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        List<String> done = rb.committed();
        BehindLicence.stop();
        System.exit(done.isEmpty() ? 2 : 0);
    }
}
