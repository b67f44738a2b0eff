package com.wm.app.b2b.server.testing;

import com.wm.app.b2b.server.Main;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.UserManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Tests begin behind the licence check: the server runs from Main in the test's own process, the
 * administrator's session is made there through SessionManager (an administrator's session takes
 * no licence seat) and requests go over a real socket with that session's cookie.
 */
public final class BehindLicence {

    private BehindLicence() {
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts Main in this process on a free port in the home folder; returns the port once it runs. */
    public static int start(Path home, String... more) throws Exception {
        int port = freePort();
        System.setProperty("watt.server.exitOnShutdown", "false");
        String[] args = java.util.stream.Stream.concat(java.util.stream.Stream.of("-home", home.toString(), "-port", Integer.toString(port)),
                java.util.Arrays.stream(more)).toArray(String[]::new);
        Thread t = new Thread(() -> Main.main(args), "main");
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 120_000;
        while (!Server.isRunning() && t.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        if (!Server.isRunning()) {
            throw new IllegalStateException("server did not start: " + log(home));
        }
        return port;
    }

    public static void stop() {
        Server.shutdown("test ended");
    }

    /** The server's log so far. */
    public static String log(Path home) throws Exception {
        Path log = home.resolve("logs/server.log");
        return Files.exists(log) ? Files.readString(log, StandardCharsets.UTF_8) : "";
    }

    /** Whether the server's log has the text within ten seconds (the log is written behind). */
    public static boolean logs(Path home, String text) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!log(home).contains(text)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    /** The session of a user (an administrator's takes no seat), with the user on it as its callers do. */
    public static String session(String user) throws Exception {
        Session s = SessionManager.create().createContext("test", UserManager.getUser(user));
        if (s == null) {
            return null;
        }
        s.setUser(UserManager.getUser(user));
        return s.getSessionID();
    }

    /** The administrator's session id, for the cookie ssnid=... */
    public static String adminSession() throws Exception {
        return session("Administrator");
    }

    /** A request over a real socket with the session's cookie; answers the whole response. */
    public static Response request(int port, String ssnid, String method, String path, String contentType, byte[] body,
            String... headers) throws Exception {
        try (Socket s = new Socket("localhost", port)) {
            s.setSoTimeout(60_000);
            StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.0\r\nHost: localhost\r\n");
            if (ssnid != null) {
                head.append("Cookie: ssnid=").append(ssnid).append("\r\n");
            }
            if (contentType != null) {
                head.append("Content-Type: ").append(contentType).append("\r\n");
            }
            for (String h : headers) {
                head.append(h).append("\r\n");
            }
            if (body != null) {
                head.append("Content-Length: ").append(body.length).append("\r\n");
            }
            head.append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) {
                out.write(body);
            }
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            in.transferTo(all);
            return new Response(all.toString(StandardCharsets.UTF_8));
        }
    }

    public static Response get(int port, String ssnid, String path) throws Exception {
        return request(port, ssnid, "GET", path, null, null);
    }

    /** GET /invoke/path in a new administrator's session (an error ends a session), the output as JSON. */
    public static Response invoke(int port, String path) throws Exception {
        return request(port, adminSession(), "GET", "/invoke/" + path, null, null, "Accept: application/json");
    }

    /** A JSON POST of the input to /invoke/path in a new administrator's session, the output as JSON. */
    public static Response post(int port, String path, String json) throws Exception {
        return request(port, adminSession(), "POST", "/invoke/" + path, "application/json", json.getBytes(StandardCharsets.UTF_8),
                "Accept: application/json");
    }

    /** A response: its status line, headers and body. */
    public static final class Response {
        public final String status;
        public final String headers;
        public final String body;

        Response(String raw) {
            int end = raw.indexOf("\r\n\r\n");
            String head = end < 0 ? raw : raw.substring(0, end);
            int nl = head.indexOf("\r\n");
            status = nl < 0 ? head : head.substring(0, nl);
            headers = nl < 0 ? "" : head.substring(nl + 2);
            body = end < 0 ? "" : raw.substring(end + 4);
        }

        public int code() {
            String[] p = status.split(" ");
            return p.length > 1 ? Integer.parseInt(p[1]) : -1;
        }

        public String header(String name) {
            for (String line : headers.split("\r\n")) {
                int c = line.indexOf(':');
                if (c > 0 && line.substring(0, c).trim().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                    return line.substring(c + 1).trim();
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return status + "\n" + headers + "\n\n" + body;
        }
    }

    /** Runs the JDK's keytool with these arguments; fails the test with its output when it fails. */
    public static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        org.junit.jupiter.api.Assertions.assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS) && p.exitValue() == 0,
                new String(p.getInputStream().readAllBytes()));
    }

    /** A copy of the README's example home (with the sample package) in the folder. */
    public static void copyExampleHome(Path to) throws Exception {
        copyTree(new File("examples/home").toPath().toAbsolutePath(), to);
    }

    /** A copy of the folder tree into the folder. */
    public static void copyTree(Path from, Path to) throws Exception {
        try (var walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest);
                }
            }
        }
    }
}
