package com.wm.app.b2b.server.invoke;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.RemoteConnection;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * pub.remote:invoke from the server started in this process to the servers that remote server
 * aliases name (wm.server.remote:addServer): a second server from Main in a process of its own,
 * which answers a request without a licensed session 503, and this server itself, where the
 * administrator's session made here is the connection's session.
 */
class RemoteInvokeTest {

    @TempDir
    static Path dir;
    static int port;
    static int otherPort;
    static Process other;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(dir.resolve("home"));
        BehindLicence.copyExampleHome(dir.resolve("other"));
        otherPort = BehindLicence.freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        other = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.wm.app.b2b.server.Main",
                "-home", dir.resolve("other").toString(), "-port", Integer.toString(otherPort))
                .redirectErrorStream(true).redirectOutput(dir.resolve("other.txt").toFile()).start();
        port = BehindLicence.start(dir.resolve("home"));
        long end = System.currentTimeMillis() + 60_000;
        while (!BehindLicence.log(dir.resolve("other")).contains("HTTPListener@") && other.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        InvokeState.create();
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        addServer("other", otherPort);
        addServer("self", port);
    }

    @AfterAll
    static void stop() throws Exception {
        BehindLicence.stop();
        other.destroy();
        other.waitFor(60, TimeUnit.SECONDS);
    }

    static void addServer(String alias, int port) throws Exception {
        IData out = Service.doInvoke("wm.server.remote", "addServer", IDataFactory.create(new Object[][] {{"alias", alias},
                {"host", "127.0.0.1"}, {"port", Integer.toString(port)}, {"user", "Administrator"}, {"pass", "manage"}}));
        assertEquals("SUCCESS", IDataUtil.getString(out.getCursor(), "status"));
    }

    static String remoteInvoke(String alias, String service, Object[][] inputs) throws Exception {
        IData in = IDataFactory.create(inputs);
        IDataUtil.put(in.getCursor(), "$alias", alias);
        IDataUtil.put(in.getCursor(), "$service", service);
        return IDataUtil.getString(Service.doInvoke("pub.remote", "invoke", in).getCursor(), "value");
    }

    @Test
    void pingAnswersOverHttp() throws Exception {
        BehindLicence.Response r = BehindLicence.invoke(port, "wm.server/ping");
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("\"date\""), r.body);
    }

    @Test
    void theOtherServerRefusesARequestWithoutALicensedSession() throws Exception {
        ServiceException e = assertThrows(ServiceException.class, () -> remoteInvoke("other", "wm.server:ping", new Object[0][]));
        assertTrue(e.getMessage().contains("other") && e.getMessage().contains("503"), e.getMessage());
        // the request reached the other server, whose log tells why it refused it
        assertTrue(BehindLicence.logs(dir.resolve("other"), "reached the license limit"), BehindLicence.log(dir.resolve("other")));
        e = assertThrows(ServiceException.class, () -> remoteInvoke("nowhere", "wm.server:ping", new Object[0][]));
        assertEquals("Unknown remote server alias: nowhere", e.getMessage());
    }

    @Test
    void theCallersSessionKeepsTheRemoteSessionUntilClosed() throws Exception {
        // the caller's session holds the connection to this server, whose session is the administrator's made here
        Session caller = SessionManager.create().createContext("caller", UserManager.getUser("Administrator"));
        RemoteConnection rc = new RemoteConnection();
        rc.getIData().getCursor().insertAfter("cookie", "ssnid=" + BehindLicence.adminSession());
        caller.put("$rcSession", new Values(new Object[][] {{"self", rc}}));
        InvokeState.setCurrentSession(caller);
        try {
            assertEquals("5", remoteInvoke("self", "sample.math:addInts", new Object[][] {{"num1", "2"}, {"num2", "3"}}));
            assertEquals("7", remoteInvoke("self", "sample.math:addInts", new Object[][] {{"num1", "3"}, {"num2", "4"}, {"$close", "true"}}));
            assertNull(caller.getValues("$rcSession").get("self"));
            // a new connection has no licensed session on this server either
            assertThrows(ServiceException.class, () -> remoteInvoke("self", "sample.math:addInts", new Object[0][]));
        } finally {
            InvokeState.setCurrentSession(null);
        }
    }
}
