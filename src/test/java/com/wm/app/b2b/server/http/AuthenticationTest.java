/*
 * Starts the server once for the whole class on a background thread of this JVM, using a temporary
 * home and a free port, and waits up to a minute for it to report running. The single test then
 * authenticates the administrator through AuthenticationManager: the password a new home gets is
 * accepted and returns that user, and a wrong password raises AccessException. The server is shut
 * down after all tests.
 */
package com.wm.app.b2b.server.http;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.Main;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.auth.ISCredentials;
import java.net.ServerSocket;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Authentication and sessions as the started server runs them (in this JVM): the JAAS login
 * context IS_Transport of the config/is_jaas.cnf that a new home gets, against users.cnf.
 */
class AuthenticationTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and closing the socket at once leaves
        // that port for Main to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("watt.server.exitOnShutdown", "false");
        Thread t = new Thread(() -> Main.main(new String[] {"-home", home.toString(), "-port", Integer.toString(port)}));
        // A daemon thread cannot keep the test JVM alive if Main never returns.
        t.setDaemon(true);
        t.start();
        // Polls every 100 ms for up to 60 s; if the server is still not running by then, the
        // assert below fails the class setup.
        long end = System.currentTimeMillis() + 60_000;
        while (!Server.isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(Server.isRunning());
    }

    @AfterAll
    static void stop() {
        Server.shutdown("test");
    }

    @Test
    void loginContextOfNewHomeChecksThePassword() throws Exception {
        assertEquals("Administrator", AuthenticationManager.authenticate(
                ISCredentials.create("Administrator", "manage".toCharArray()), null, null).getName());
        assertThrows(AccessException.class, () -> AuthenticationManager.authenticate(
                ISCredentials.create("Administrator", "wrong".toCharArray()), null, null));
    }
}
