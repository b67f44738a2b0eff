/*
 * Runs Main as a separate java process with its output sent to console.txt in the home, and reads
 * the home's server log. One start, in an empty home on a free port, must create the home's
 * folders, listen on the port, record the port in server.cnf, log the refused licence and shut
 * down on destroy. A non-numeric -port must end the process with an error before any log is
 * written.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program as a user does, with Main in a process of its own. */
class ServerStartTest {

    @TempDir
    Path home;

    private Process main(String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Four fixed entries come before the arguments; for example, four arguments give a command
        // of eight entries.
        String[] cmd = new String[args.length + 4];
        cmd[0] = java;
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = Main.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        return new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(home.resolve("console.txt").toFile()).start();
    }

    /**
     * Returns "" while the log file does not exist yet, so the polling loop can call it from the
     * very start.
     */
    private String log() throws Exception {
        Path log = home.resolve("logs/server.log");
        return Files.exists(log) ? Files.readString(log, StandardCharsets.UTF_8) : "";
    }

    @Test
    void startsInNewHomeAndStopsOnSigterm() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process p = main("-home", home.toString(), "-port", Integer.toString(port));
        try {
            long end = System.currentTimeMillis() + 60_000;
            // Waits for up to 60 seconds, in steps of 200 ms, for the listener line with this
            // port, and stops early if the process exits.
            while (!log().contains("HTTPListener@" + port) && System.currentTimeMillis() < end && p.isAlive()) {
                Thread.sleep(200);
            }
            assertTrue(p.isAlive(), "the server stopped by itself");
            // Opening a connection proves the port accepts connections; the Socket constructor
            // throws if it is refused.
            new Socket("localhost", port).close();
            for (String dir : new String[] {"config", "logs", "packages"}) {
                assertTrue(Files.isDirectory(home.resolve(dir)), dir);
            }
            assertTrue(Files.readString(home.resolve("config/server.cnf")).contains("watt.server.port=" + port));
            assertTrue(log().contains("License key"), "the refused licence is logged");
        } finally {
            // Process.destroy asks the child to terminate, which on Unix-like systems is SIGTERM;
            // the checks below then expect a shutdown within 60 seconds that was logged.
            p.destroy();
        }
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "SIGTERM stops the server");
        assertTrue(log().contains("shutting down"), log());
    }

    @Test
    void nonNumericPortFailsAsMainIsWritten() throws Exception {
        // "abc" cannot be parsed as a port, so the process must exit with a non-zero code, show
        // NumberFormatException on its console and leave no server log.
        Process p = main("-home", home.toString(), "-port", "abc");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertNotEquals(0, p.exitValue());
        assertTrue(Files.readString(home.resolve("console.txt")).contains("NumberFormatException"));
        assertFalse(Files.exists(home.resolve("logs/server.log")), "the server did not start");
    }
}
