package com.wm.app.b2b.server.http;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.b2b.server.testing.BehindLicence.Response;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sample service invoked over HTTP from behind the licence check (the server started from
 * Main in this process, the administrator's session made here, its cookie sent over a socket),
 * with each kind of input, and the refusals of sign-in.
 */
class HTTPInvokeTest {

    @TempDir
    static Path home;
    static int port;

    private static final String ADD = "/invoke/sample.math/addInts";

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(home);
        // a server-level URL alias in config/urlalias.cnf, and a disabled package Off
        new XMLCoder(true).writeToFile(Files.createDirectories(home.resolve("config")).resolve("urlalias.cnf").toFile(),
                new Values(new Object[][] {{"serverAdd", new Values(new Object[][] {{"urlPath", ADD.substring(1)}})}}));
        Files.writeString(Files.createDirectories(home.resolve("packages/Off")).resolve("manifest.v3"),
                "<Values version=\"2.0\"><value name=\"enabled\">no</value></Values>");
        port = BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    private static String basic(String user, String password) {
        return "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static Response post(String ssnid, String type, String body, String... headers) throws Exception {
        return BehindLicence.request(port, ssnid, "POST", ADD, type, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    /** A session made for the administrator before anyone signed in on it (no user on it yet). */
    private static String sessionBeforeSignIn() throws Exception {
        return SessionManager.create().createContext("test", UserManager.getUser("Administrator")).getSessionID();
    }

    @Test
    void invokeWithEachInputType() throws Exception {
        String ssn = BehindLicence.adminSession();
        String admin = basic("Administrator", "manage");

        Response r = BehindLicence.request(port, ssn, "GET", ADD + "?num1=1&num2=2", null, null, admin, "Accept: application/json");
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.header("Content-Type").startsWith("application/json"), r.toString());
        assertTrue(r.body.contains("\"value\":\"3\""), r.toString());

        r = post(ssn, "application/x-www-form-urlencoded", "num1=3&num2=4", admin);
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.header("Content-Type").startsWith("text/html"), r.toString());
        assertTrue(r.body.contains("<B>value</B></TD>\n<TD>7</TD>"), r.toString());

        r = post(ssn, "application/json", "{\"num1\":\"5\",\"num2\":\"6\"}", admin);
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.header("Content-Type").startsWith("application/json"), r.toString());
        assertTrue(r.body.contains("\"value\":\"11\""), r.toString());

        // the XML coder's document, as the server's own clients send it
        r = post(ssn, "text/xml", "<Values version=\"2.0\"><value name=\"num1\">7</value><value name=\"num2\">8</value></Values>",
                admin, "User-Agent: webMethods");
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.header("Content-Type").startsWith("text/xml"), r.toString());
        assertTrue(r.body.contains("<value name=\"value\">15</value>"), r.toString());
    }

    @Test
    void wrongPasswordIsRefusedWithTheRealm() throws Exception {
        Response r = BehindLicence.request(port, sessionBeforeSignIn(), "GET", ADD + "?num1=1&num2=2", null, null,
                basic("Administrator", "wrong"));
        assertEquals(401, r.code(), r.toString());
        assertTrue(r.header("WWW-Authenticate").startsWith("Basic realm="), r.toString());
        assertFalse(r.body.contains("value"), r.toString());
    }

    @Test
    void unknownServiceAnswersItsError() throws Exception {
        // the error ends a session on its first call (a new session for each)
        Response r = BehindLicence.get(port, BehindLicence.adminSession(), "/invoke/sample.math/nothere");
        assertEquals(404, r.code(), r.toString());
        assertTrue(r.body.contains("UnknownServiceException: sample.math:nothere"), r.toString());
        r = BehindLicence.get(port, BehindLicence.adminSession(), "/invoke/");
        assertEquals(404, r.code(), r.toString());
    }

    /** No Content-Type: the default content handler hands the body on as a stream, the service finds no numbers. */
    @Test
    void postWithoutContentTypeGoesToTheDefaultHandler() throws Exception {
        Response r = post(BehindLicence.adminSession(), null, "num1=3&num2=4");
        assertEquals(500, r.code(), r.toString());
        assertTrue(r.body.contains("contentStream"), r.toString());
        assertTrue(r.body.contains("num1 and num2 must be integers"), r.toString());
    }

    @Test
    void nonAdministratorIsRefusedByTheLicence() throws Exception {
        User joe = UserManager.addUser("joe");
        joe.setPassword("Joe12345!");
        UserManager.save();
        assertNull(BehindLicence.session("joe"));
        Response r = BehindLicence.request(port, null, "GET", ADD + "?num1=1&num2=2", null, null, basic("joe", "Joe12345!"));
        assertEquals(503, r.code(), r.toString());
    }

    /** A package's pub folder without an index page is listed (lib/dir.html); the root falls back to WmRoot. */
    @Test
    void documentsOfPackagesAndTheirListing() throws Exception {
        String ssn = BehindLicence.adminSession();
        Response r = BehindLicence.get(port, ssn, "/Default/");
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("<h3>/Default/</h3>"), r.toString());
        r = BehindLicence.get(port, ssn, "/Sample/missing.html");
        assertEquals(404, r.code(), r.toString());
        r = BehindLicence.get(port, ssn, "/");
        assertEquals(404, r.code(), r.toString());
    }

    /**
     * A server-level URL alias answers, from config/urlalias.cnf at start and once added by
     * wm.server.httpUrlAlias:addAlias without a package, until deleteAlias; an alias of a missing or
     * disabled package is not added.
     */
    @Test
    void serverLevelUrlAliases() throws Exception {
        Response r = alias("serverAdd");
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("\"value\":\"5\""), r.toString());
        String target = "\"urlPath\":\"" + ADD.substring(1) + "\"";
        r = BehindLicence.post(port, "wm.server.httpUrlAlias/addAlias", "{\"alias\":\"sum\"," + target + "}");
        assertTrue(r.body.contains("URL alias sum added"), r.toString());
        r = alias("sum");
        assertTrue(r.body.contains("\"value\":\"5\""), r.toString());
        r = BehindLicence.post(port, "wm.server.httpUrlAlias/deleteAlias", "{\"alias\":\"sum\"}");
        assertTrue(r.body.contains("URL alias sum deleted"), r.toString());
        r = alias("sum");
        assertEquals(404, r.code(), r.toString());
        assertTrue(r.body.contains("Object Not Found"), r.toString());
        for (String pkg : new String[] {"Off", "Missing"}) {
            r = BehindLicence.post(port, "wm.server.httpUrlAlias/addAlias",
                    "{\"alias\":\"in" + pkg + "\"," + target + ",\"package\":\"" + pkg + "\"}");
            assertTrue(r.body.contains("URL alias in" + pkg + " not added"), r.toString());
            assertEquals(404, alias("in" + pkg).code());
        }
    }

    /** A gzip-compressed request and a plain one after it on the same kept-alive connection are both read. */
    @Test
    void aPlainRequestAfterACompressedOneOnTheSameConnection() throws Exception {
        Config.setProperty("watt.server.http.request.supportCompression", "true");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
            z.write("{\"num1\":\"1\",\"num2\":\"2\"}".getBytes(StandardCharsets.UTF_8));
        }
        byte[] plain = "{\"num1\":\"5\",\"num2\":\"6\"}".getBytes(StandardCharsets.UTF_8);
        String head = "POST " + ADD + " HTTP/1.1\r\nHost: localhost\r\nCookie: ssnid=" + BehindLicence.adminSession() + "\r\n"
                + basic("Administrator", "manage") + "\r\nContent-Type: application/json\r\nAccept: application/json\r\n";
        try (Socket s = new Socket("localhost", port)) {
            s.setSoTimeout(60_000);
            OutputStream out = s.getOutputStream();
            out.write((head + "Content-Encoding: gzip\r\nContent-Length: " + gz.size() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            gz.writeTo(out);
            out.write((head + "Connection: close\r\nContent-Length: " + plain.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(plain);
            out.flush();
            String all = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(all.contains("\"value\":\"3\""), all);
            assertTrue(all.contains("\"value\":\"11\""), all);
        } finally {
            Config.setProperty("watt.server.http.request.supportCompression", (String) null);
        }
    }

    /** GET of the URL alias with num1=2 and num2=3, the output as JSON. */
    private static Response alias(String name) throws Exception {
        return BehindLicence.request(port, BehindLicence.adminSession(), "GET", "/" + name + "?num1=2&num2=3", null, null,
                "Accept: application/json");
    }
}
