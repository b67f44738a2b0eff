/*
 * Each test picks a free port, launches Main as a separate java process on the test's class path
 * with a per-test temporary home, and polls logs/server.log until a given text appears. It then
 * either checks the config files written into the new home, or sends a raw HTTP request over a
 * socket and reads only the status line. The process is destroyed in a finally block. A listener
 * written into WmRoot's listeners.cnf before start is expected to be started from that file and
 * answer on its own port.
 */
package com.wm.app.b2b.server.http;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.HTTPListener;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.Main;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HTTP listener of the started program (Main in a process of its own), through real sockets. */
class HTTPListenerTest {

    @TempDir
    Path home;

    /**
     * Port 0 makes the system pick a free port; the socket is closed on return so the child
     * process can bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The log does not exist until the server writes it, so an empty string is returned meanwhile
     * and the polling loop does not fail on a missing file.
     */
    private String log() throws Exception {
        Path log = home.resolve("logs/server.log");
        return Files.exists(log) ? Files.readString(log, StandardCharsets.UTF_8) : "";
    }

    private Process start(int port, String waitFor) throws Exception {
        // Uses the java binary of the running JVM so the child runs on the same runtime and
        // classes as the test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // stdout and stderr are merged into console.txt in the home, which keeps the output for
        // inspection and leaves no pipe that has to be drained.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                "-home", home.toString(), "-port", Integer.toString(port))
                .redirectErrorStream(true).redirectOutput(home.resolve("console.txt").toFile()).start();
        long end = System.currentTimeMillis() + 60_000;
        // Stops early if the process dies. Either way the assert below then fails with the log's
        // contents as its message.
        while (!log().contains(waitFor) && System.currentTimeMillis() < end && p.isAlive()) {
            Thread.sleep(200);
        }
        assertTrue(log().contains(waitFor), log());
        return p;
    }

    private static void stop(Process p) throws Exception {
        // destroy only asks the process to end, so the wait of up to 60 s keeps the next test from
        // starting while this one's server still holds its home.
        p.destroy();
        p.waitFor(60, TimeUnit.SECONDS);
    }

    /** The status line of an invoke as the administrator. */
    private static String invokeAsAdministrator(int port) throws Exception {
        try (Socket s = new Socket("localhost", port)) {
            // A 30 s read timeout makes a silent server fail the test instead of hanging it.
            s.setSoTimeout(30_000);
            String auth = Base64.getEncoder().encodeToString("Administrator:manage".getBytes(StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            // A minimal HTTP/1.1 request: Host is required by that version, and Basic credentials
            // carry Administrator:manage.
            out.write(("GET /invoke/wm.server/ping HTTP/1.1\r\nHost: localhost\r\nAuthorization: Basic " + auth
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        }
    }

    @Test
    void newHomeGetsDefaultUsersAclsAndLoginContexts() throws Exception {
        int port = freePort();
        // The listener's log text names its port, so the wait ends only once this port's listener
        // is up.
        Process p = start(port, "HTTPListener@" + port);
        try {
            String users = Files.readString(home.resolve("config/users.cnf"));
            for (String u : new String[] {"Administrator", "Default", "Developer", "Replicator", "Administrators", "Everybody", "Anonymous"}) {
                assertTrue(users.contains("<record name=\"" + u + "\""), u);
            }
            String acls = Files.readString(home.resolve("config/acls.cnf"));
            for (String a : new String[] {"Administrators", "Developers", "Replicators", "Internal", "Anonymous", "Default"}) {
                assertTrue(acls.contains("<record name=\"" + a + "\" javaclass=\"com.wm.app.b2b.server.ACLGroup\""), a);
            }
            assertTrue(Files.readString(home.resolve("config/is_jaas.cnf")).contains("IS_Transport"));
        } finally {
            stop(p);
        }
    }

    /**
     * With the refused licence key no seat exists, and the session is made before authentication
     * as the default user, so even the administrator is turned away.
     */
    @Test
    void everyRequestIsRefusedWithoutLicensedSessions() throws Exception {
        int port = freePort();
        Process p = start(port, "HTTPListener@" + port);
        try {
            assertEquals("HTTP/1.1 503 Server has reached client limit", invokeAsAdministrator(port));
            assertTrue(log().contains("reached the license limit for concurrent sessions"), log());
        } finally {
            stop(p);
        }
    }

    @Test
    void listenerSavedInListenersCnfComesBackAtStart() throws Exception {
        int port = freePort();
        int saved = freePort();
        // The listener is registered for WmRoot against the home's listeners.cnf before the server
        // process starts. The wait below then looks for the start line of that saved port.
        ListenerManager mgr = new ListenerManager("WmRoot");
        mgr.setConfigLocation(home.resolve("packages/WmRoot/config/listeners.cnf").toFile());
        mgr.registerListener(new HTTPListener(saved, null));
        Process p = start(port, "Listener HTTPListener@" + saved + " (WmRoot) started");
        try {
            // The request goes to the saved listener's port, not the one given on the command
            // line.
            assertEquals("HTTP/1.1 503 Server has reached client limit", invokeAsAdministrator(saved));
        } finally {
            stop(p);
        }
    }
}
