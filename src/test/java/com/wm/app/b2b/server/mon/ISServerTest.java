package com.wm.app.b2b.server.mon;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.CronJob;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The management classes (mon/) read and stop the running server through WmRoot's query and admin services. */
class ISServerTest {

    @TempDir
    Path home;

    private static boolean stopPending() {
        return Arrays.stream(Scheduler.getTaskList()).map(CronJob::getName).anyMatch("Server shutdown"::equals);
    }

    @Test
    void readsTheRunningServerAndCancelsADrain() throws Exception {
        int port = BehindLicence.start(home);
        try {
            String ssnid = BehindLicence.adminSession();
            ISServer s = ISServer.create();
            assertEquals(Build.getVersion(), s.getVersion());
            assertEquals(Build.getBuild(), s.getBuild());
            assertEquals(Config.getLocalHost().getHostName(), s.getHostname());
            // from the Implementation-Version (n.x.y-NNN) of the manifest that the build writes beside Build.class
            assertTrue(s.getVersion().matches("\\d+\\.\\d+\\.\\d+") && s.getVersion().startsWith(Build.getMajorVersion() + "."), s.getVersion());
            assertTrue(s.getBuild().matches("[1-9]\\d*"), s.getBuild());
            assertNotNull(IDataUtil.get(s.getCurrentStats().getData().getCursor(), "uptimeInSeconds"));
            assertTrue(Arrays.stream(s.getSessionInfo()).anyMatch(i -> ssnid.equals(IDataUtil.getString(i.getData().getCursor(), "ssnid"))));
            assertTrue(s.getUserInfo().length > 0);
            assertEquals(Integer.toString(port), IDataUtil.getString(s.getRIPConfiguration().getData().getCursor(), "watt.server.port"));
            IData licensed = IDataUtil.getIData(s.getKeyInfo().getData().getCursor(), "LicenseInfo");
            assertTrue(licensed.toString().contains("false") && !licensed.toString().contains("true"), "the refused key licenses nothing");
            assertNull(s.getCluster(), "a server without a cluster has none");

            s.stopServer(true, 1);
            assertTrue(stopPending());
            s.cancelServerShutdownOrRestart();
            assertFalse(stopPending());
            assertTrue(Server.isRunning());
        } finally {
            BehindLicence.stop();
        }
    }

    /** The server of the restart test: Main in this process, restarted through ISServer. */
    public static void main(String[] args) throws Exception {
        BehindLicence.start(Path.of(args[0]));
        ISServer.create().stopServer(false, 0);
        Thread.sleep(120_000);
    }

    @Test
    void aRestartEndsMainWithTheLaunchersRestartCode() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), getClass().getName(), home.toString())
                .redirectErrorStream(true).redirectOutput(home.resolve("console.txt").toFile()).start();
        try {
            assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        } finally {
            p.destroyForcibly();
        }
        assertEquals(42, p.exitValue(), BehindLicence.log(home));
        assertTrue(BehindLicence.log(home).contains("Server shutting down: restart requested"));
    }
}
