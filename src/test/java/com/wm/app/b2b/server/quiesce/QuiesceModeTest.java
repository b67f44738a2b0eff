package com.wm.app.b2b.server.quiesce;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.HTTPListener;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.Values;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server started in quiesce mode (watt.server.quiesce.mode=true in server.cnf), cluster-aware without a pool,
 * then taken active and quiet again over HTTP.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuiesceModeTest {

    @TempDir
    static Path home;

    static int port;

    static int quiet;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.quiesce.mode=true\nwatt.server.cluster.aware=true\n");
        // a second port, of WmPublic, for the quiesce port
        quiet = BehindLicence.freePort();
        ListenerManager saved = new ListenerManager("WmPublic");
        saved.setConfigLocation(home.resolve("packages/WmPublic/config/listeners.cnf").toFile());
        saved.registerListener(new HTTPListener(new Values(new Object[][] {{"port", Integer.toString(quiet)}, {"pkg", "WmPublic"}, {"alias", "quiet"}})));
        port = BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    @Test
    @Order(1)
    void startsQuietWithSystemPackagesOnly() throws Exception {
        QuiesceModeManager q = QuiesceModeManager.getInstance();
        assertTrue(q.isQuiesceMode());
        assertNull(Config.getProperty("watt.server.quiesce.mode"), "the setting is cleared");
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
        assertTrue(q.setQuiesceOptions(true, true, false, false));
        assertTrue(Files.readString(home.resolve("config/quiesce.cnf")).contains("true"));
    }

    @Test
    @Order(2)
    void quiesceClosesTheConnectionsOpenOnThePrimaryPort() throws Exception {
        assertEquals(200, BehindLicence.invoke(port, "wm.server.quiesce/setActiveMode").code());
        assertEquals(200, BehindLicence.invoke(port, "wm.server.portAccess/setType?port=HTTPListener@" + quiet + "&type=include").code());
        assertTrue(BehindLicence.invoke(port, "wm.server.quiesce/setQuiescePort?portAlias=quiet").body.contains("\"success\":\"true\""));
        // a kept-alive connection to the primary port, used while active, gets no answer once the server is quiet
        String ssnid = BehindLicence.adminSession();
        try (Socket open = new Socket("localhost", port)) {
            open.setSoTimeout(60_000);
            assertTrue(send(open, ssnid).contains("\"mode\":\"ACTIVE\""));
            assertEquals(200, BehindLicence.invoke(quiet, "wm.server.quiesce/setQuiesceMode").code());
            String answer;
            try {
                answer = send(open, ssnid);
            } catch (java.io.IOException e) {
                answer = e.toString();
            }
            assertFalse(answer.contains("QUIESCE"), answer);
        }
        assertTrue(BehindLicence.invoke(quiet, "wm.server.quiesce/getCurrentMode").body.contains("\"mode\":\"QUIESCE\""));
        assertEquals(200, BehindLicence.invoke(quiet, "wm.server.quiesce/setActiveMode").code());
        assertTrue(BehindLicence.invoke(port, "sample.math/addInts?num1=1&num2=2").body.contains("\"value\":\"3\""));
    }

    @Test
    @Order(3)
    void changingTheOptionsKeepsTheQuiescePort() throws Exception {
        assertTrue(QuiesceModeManager.getInstance().setQuiesceOptions(false, true, false, false));
        assertTrue(Files.readString(home.resolve("config/quiesce.cnf")).contains("<value name=\"portAlias\">quiet</value>"));
    }

    /** wm.server.quiesce:getCurrentMode over the kept-alive connection: the response, or what came before it closed. */
    private static String send(Socket s, String ssnid) throws Exception {
        s.getOutputStream().write(("GET /invoke/wm.server.quiesce/getCurrentMode HTTP/1.1\r\nHost: localhost\r\nCookie: ssnid=" + ssnid
                + "\r\nAccept: application/json\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = s.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                return head.toString(StandardCharsets.ISO_8859_1);
            }
            head.write(b);
        }
        String h = head.toString(StandardCharsets.ISO_8859_1);
        int at = h.toLowerCase().indexOf("content-length:");
        int length = Integer.parseInt(h.substring(at + 15, h.indexOf("\r\n", at)).trim());
        return h + new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }
}
