/*
 * Starts Main twice in separate processes, each in a fresh home whose server.cnf sets only
 * watt.debug.level, and reads the server log that each start wrote. The first start, at Debug,
 * must log the bundle texts of the start, write every timestamped line in the expected layout, and
 * include debug lines but no T lines. The second start, at Info, must write neither.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server log of a start in a new home folder, at the level that config/server.cnf sets. */
class ServerLogTest {

    /**
     * A log line is a date, a time, one more token, a bracketed message key such as
     * ISS.0014.0002I, the thread id and then the text. The key's last letter, one of C E W I D T,
     * is captured as group 1 and serves as the line's level.
     */
    private static final Pattern LINE = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\S+ \\[[A-Z]+\\.\\d{4}\\.\\d{4}([CEWIDT])\\] \\(tid=\\d+\\) \\S.*");

    @TempDir
    Path tmp;

    /** Starts Main in a home whose server.cnf sets the level, stops it once the start is done and returns its log. */
    private List<String> startAt(String level) throws Exception {
        // Each level gets its own home under tmp, so the second start never reads the first
        // start's log.
        Path home = tmp.resolve(level);
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.debug.level=" + level + "\n");
        int port;
        // Port 0 makes the system choose a free port. The socket is closed at once so that Main
        // can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The child runs with the same Java installation and class path as this JVM.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                "-home", home.toString(), "-port", Integer.toString(port)).redirectErrorStream(true)
                .redirectOutput(home.resolve("console.txt").toFile()).start();
        Path log = home.resolve("logs/server.log");
        try {
            // Polls every 200 ms for up to 60 seconds. It stops early if the process exits or once
            // the log reports that initialization completed.
            long end = System.currentTimeMillis() + 60_000;
            while (p.isAlive() && System.currentTimeMillis() < end
                    && !(Files.exists(log) && Files.readString(log).contains("Initialization completed"))) {
                Thread.sleep(200);
            }
        } finally {
            // In finally, so the child never outlives the method; the wait of up to 60 seconds
            // lets it finish exiting before its log is read.
            p.destroy();
            p.waitFor(60, TimeUnit.SECONDS);
        }
        return Files.readAllLines(log, StandardCharsets.UTF_8);
    }

    /**
     * True when any line matches LINE in full and its level letter is one of the characters of
     * levels; for example, "DT" accepts both D and T lines.
     */
    private static boolean has(List<String> lines, String levels) {
        return lines.stream().map(LINE::matcher).anyMatch(m -> m.matches() && levels.contains(m.group(1)));
    }

    @Test
    void startLinesCarryBundleTextAndFollowTheLevel() throws Exception {
        List<String> debug = startAt("Debug");
        String text = String.join("\n", debug);
        assertTrue(text.contains("[ISS.0025.0006I] (tid=1) License Manager started"), text);
        assertTrue(text.contains("[ISS.0014.0002I] (tid=1) Initialization completed in"), text);
        // Only lines that start with a digit must fit the layout; empty lines and continuation
        // lines such as stack trace frames pass.
        for (String l : debug) {
            assertTrue(l.isEmpty() || !Character.isDigit(l.charAt(0)) || LINE.matcher(l).matches(), l);
        }
        assertTrue(has(debug, "D"), "Debug writes the debug lines: " + text);
        assertFalse(has(debug, "T"), text);

        List<String> info = startAt("Info");
        assertTrue(String.join("\n", info).contains("License Manager started"));
        assertFalse(has(info, "DT"), String.join("\n", info));
    }
}
