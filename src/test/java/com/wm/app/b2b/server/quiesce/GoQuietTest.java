package com.wm.app.b2b.server.quiesce;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.HTTPListener;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.ScheduledTask;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The administrator takes the started server quiet on its quiesce port, a second port whose access
 * mode is set over HTTP (the scheduler and audit held, the primary port closed), and back to active.
 */
class GoQuietTest {

    @TempDir
    Path home;

    private static String addInts() throws Exception {
        return IDataUtil.getString(Service.doInvoke("sample.math", "addInts",
                IDataFactory.create(new Object[][] {{"num1", "1"}, {"num2", "2"}})).getCursor(), "value");
    }

    @Test
    void goQuietKeepsTheQuiescePortAndGoActiveBringsBackTheRest() throws Exception {
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.scheduler.maxWait=1\nwatt.server.scheduler.deleteCompletedTasks=false\n");
        // a second port, of WmPublic, saved before the start
        String quietPort = "HTTPListener@" + BehindLicence.freePort();
        ListenerManager saved = new ListenerManager("WmPublic");
        saved.setConfigLocation(home.resolve("packages/WmPublic/config/listeners.cnf").toFile());
        saved.registerListener(new HTTPListener(new Values(new Object[][] {{"port", quietPort.split("@")[1]}, {"pkg", "WmPublic"}, {"alias", "quiet"}})));
        int port = BehindLicence.start(home);
        try {
            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            QuiesceModeManager q = QuiesceModeManager.getInstance();
            // without a quiesce port (an alias that no listener has) the server stays active
            assertTrue(q.setQuiescePort("noSuchPort"));
            assertTrue(q.goQuiet(0).isEmpty());
            assertFalse(q.isQuiesceMode());

            // the quiesce port allows every service but those listed
            assertEquals(200, BehindLicence.invoke(port, "wm.server.portAccess/setType?port=" + quietPort + "&type=include").code());
            assertEquals(200, BehindLicence.invoke(port, "wm.server.portAccess/addNodes?port=" + quietPort + "&services=sample.math").code());
            assertTrue(BehindLicence.invoke(port, "wm.server.portAccess/getPort?port=" + quietPort).body.contains("\"nodeList\":[\"sample.math\"]"));
            assertTrue(q.setQuiesceConfig("quiet", false, true, false, false));
            assertFalse(q.goQuiet(0).isEmpty(), BehindLicence.log(home));
            assertTrue(q.isQuiesceMode());
            assertTrue(ListenerAdmin.getListenerByAlias("quiet").isListening(), "the quiesce port keeps listening");
            assertFalse(ListenerAdmin.getPrimaryListener().isListening());
            assertFalse(AuditLogManager.isLoggerEnabled("Error Logger"), "audit is off as configured");
            assertThrows(Exception.class, ServiceCallsInQuietMode::addInts);
            String task = ScheduleManager.addOneTimeTask("quiet", "sample.math:addInts", "$any", "Administrator", 0, 0,
                    System.currentTimeMillis() + 200, IDataFactory.create(new Object[][] {{"num1", "1"}, {"num2", "2"}}), false, null, false, 0);
            Thread.sleep(3000);
            assertEquals(ScheduledTask.STATE_READY, ScheduleManager.getTask(task).getState(), "the scheduler runs no task while quiet");

            assertNotNull(q.goActive());
            assertFalse(q.isQuiesceMode());
            assertTrue(AuditLogManager.isLoggerEnabled("Error Logger"));
            assertEquals("3", addInts());
            BehindLicence.Response back = BehindLicence.invoke(port, "sample.math/addInts?num1=1&num2=2");
            assertTrue(back.body.contains("\"value\":\"3\""), back.toString());
            long end = System.currentTimeMillis() + 20_000;
            while (ScheduleManager.getTask(task).getState() != ScheduledTask.STATE_SUSPENDED && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertEquals(ScheduledTask.STATE_SUSPENDED, ScheduleManager.getTask(task).getState(), "the task runs once the server is active");

            // the administrator does the same over HTTP on the quiesce port through wm.server.quiesce
            int quiet = Integer.parseInt(quietPort.split("@")[1]);
            assertTrue(BehindLicence.invoke(quiet, "wm.server.quiesce/setQuiescePort?portAlias=quiet").body.contains("\"success\":\"true\""));
            assertTrue(BehindLicence.invoke(quiet, "wm.server.quiesce/getQuiescePort").body.contains("\"quiesceport\":\"" + quietPort + "\""));
            assertEquals(200, BehindLicence.invoke(quiet, "wm.server.quiesce/setQuiesceMode").code());
            assertTrue(BehindLicence.invoke(quiet, "wm.server.quiesce/getCurrentMode").body.contains("\"mode\":\"QUIESCE\""));
            assertThrows(java.net.ConnectException.class, () -> BehindLicence.invoke(port, "sample.math/addInts?num1=1&num2=2"));
            assertEquals(200, BehindLicence.invoke(quiet, "wm.server.quiesce/setActiveMode").code());
            assertTrue(BehindLicence.invoke(quiet, "wm.server.quiesce/getCurrentMode").body.contains("\"mode\":\"ACTIVE\""));
            back = BehindLicence.invoke(port, "sample.math/addInts?num1=1&num2=2");
            assertTrue(back.body.contains("\"value\":\"3\""), back.toString());

            // with the security log on, a node that the port does not list is passed over and the rest saved
            AuditLogManager.setSecurityLogEnabled(true);
            assertEquals(200, BehindLicence.invoke(port, "wm.server.portAccess/deleteNode?port=" + quietPort + "&node=sample.math%0Ano.such").code());
            assertTrue(BehindLicence.invoke(port, "wm.server.portAccess/getPort?port=" + quietPort).body.contains("\"nodeList\":[]"));
        } finally {
            BehindLicence.stop();
        }
    }

    private static final class ServiceCallsInQuietMode {
        static void addInts() throws Exception {
            GoQuietTest.addInts();
        }
    }
}
