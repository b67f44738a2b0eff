/*
 * Starts a server from a copied example home whose server.cnf turns on quiesce mode and cluster
 * awareness, then checks from the same JVM what quiesce mode leaves: the mode is on, its setting
 * is gone from the live configuration, the sample package's service cannot be found, and the start
 * log reports disabled packages, skipped guaranteed delivery and an unclustered start. It finally
 * saves quiesce options to quiesce.cnf. The finally block stops the server even when an assertion
 * fails, so a later test can start its own.
 */
package com.wm.app.b2b.server.quiesce;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A server started in quiesce mode (watt.server.quiesce.mode=true in server.cnf), cluster-aware without a pool. */
class QuiesceModeTest {

    @TempDir
    Path home;

    @Test
    void startsQuietWithSystemPackagesOnly() throws Exception {
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config"));
        // Files.writeString without options creates or truncates, so this server.cnf holds only
        // these two settings.
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.quiesce.mode=true\nwatt.server.cluster.aware=true\n");
        BehindLicence.start(home);
        try {
            QuiesceModeManager q = QuiesceModeManager.getInstance();
            assertTrue(q.isQuiesceMode());
            assertNull(Config.getProperty("watt.server.quiesce.mode"), "the setting is cleared");
            // The service call needs an invoke state with a user on this thread; it is expected to
            // fail with UnknownServiceException, which matches the log's report that packages are
            // disabled.
            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            assertThrows(UnknownServiceException.class, () -> Service.doInvoke("sample.math", "addInts",
                    IDataFactory.create(new Object[][] {{"num1", "1"}, {"num2", "2"}})));
            String log = BehindLicence.log(home);
            assertTrue(log.contains("Packages are disabled."), log);
            assertTrue(log.contains("Initialization of guaranteed delivery outbound transaction is skipped."), log);
            // cluster-aware without the ISInternal pool: 33.167 and the server starts unclustered
            assertTrue(log.contains("[ISS.0033.0167E]"), log);
            assertFalse(ClusterManager.isClusterAware());
            // The file check below looks only for the text true anywhere in quiesce.cnf, not for a
            // particular key.
            assertTrue(q.setQuiesceOptions(true, true, false, false));
            assertTrue(Files.readString(home.resolve("config/quiesce.cnf")).contains("true"));
        } finally {
            BehindLicence.stop();
        }
    }
}
