package com.zallador.is.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.net.HttpContext;
import com.zallador.msc.Features;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the start joins in: the HTTP interceptors named by the settings, the HTTP log, the features
 * found on the class path.
 */
class StartedInterceptorsTest {

    @TempDir
    static Path home;

    static int port;

    static final List<String> seen = new CopyOnWriteArrayList<>();

    /** An outbound interceptor as a user writes one. */
    public static class Outbound implements HttpInterceptorOutboundIFC {
        public void preProcess(String url, String type, String version, Map<String, String> headers, byte[] body, String id) {
            seen.add("out " + type + " " + url);
        }

        public void postProcess(int code, String message, Map<String, String> headers, byte[] body, String id) {
            seen.add("back " + code + " " + new String(body, StandardCharsets.UTF_8));
        }
    }

    /** An inbound interceptor as a user writes one. */
    public static class Inbound implements HttpInterceptorIFC {
        public void preProcess(String url, String type, String version, Map<String, String> headers, byte[] body, String id) {
            seen.add("in " + type + " " + url);
        }

        public void postProcess(int code, String message, Map<String, String> headers, byte[] body, String id) {
            seen.add("answered " + code);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.http.interceptor.outbound.enabled=true\n"
                + "watt.server.http.interceptor.outbound.impl=" + Outbound.class.getName() + "\n"
                + "watt.server.http.interceptor.enabled=true\nwatt.server.http.interceptor.impl=" + Inbound.class.getName() + "\n"
                + "watt.server.httplog=common\n");
        port = BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    @Test
    void theOutboundInterceptorSeesACallOfTheHttpClient() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/x", ex -> {
            byte[] b = "pong".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        try {
            String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/x";
            assertEquals("pong", new String(new HttpContext().get(url).readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(seen.containsAll(List.of("out GET " + url, "back 200 pong")), seen.toString());
        } finally {
            s.stop(0);
        }
    }

    @Test
    void theInboundInterceptorSeesARequestAndItsAnswerAndTheHttpLogHasIt() throws Exception {
        BehindLicence.Response r = BehindLicence.get(port, BehindLicence.adminSession(), "/invoke/no.such/svc");
        assertTrue(seen.contains("in GET /invoke/no.such/svc"), seen.toString());
        assertTrue(seen.contains("answered " + r.code()), seen.toString() + r);
        String log = Files.readString(home.resolve("logs/http.log"));
        assertTrue(log.contains("GET /invoke/no.such/svc") && log.contains(" " + r.code() + " "), log);
    }

    @Test
    void productsThatAreNotInstalledAreNotAvailable() {
        assertFalse(Features.isAvailable(Features.CDS));
        assertTrue(Features.isAvailable(Features.WEB_SERVICES));
    }
}
