package com.wm.app.b2b.server.ssllog;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.HTTPListener;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Values;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An HTTPS listener of the started server, with a keystore made by keytool, and the log of its TLS sessions. */
class HTTPSListenerTest {

    @TempDir
    static Path home;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.net.ssl.server.sessionlog=true\n", StandardCharsets.UTF_8);
        Path jks = home.resolve("config/server.jks");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS", "-keystore", jks.toString(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0, new String(p.getInputStream().readAllBytes()));
        BehindLicence.start(home);

        // as the administrator does: a keystore alias, then an HTTPS listener that uses it
        IData ks = IDataFactory.create(new Object[][] {{"keyStoreName", "serverKeys"}, {"keyStoreType", "JKS"},
                {"keyStoreLocation", jks.toString()}, {"keyStorePassword", "changeit"}});
        ISKeyStoreManager.getInstance().createKeyStore(ks);
        port = BehindLicence.freePort();
        Values props = new Values();
        props.put("port", Integer.toString(port));
        props.put("protocol", "HTTPS");
        props.put("keyStore", "serverKeys");
        props.put("keyAlias", "server");
        ServerListenerIf https = new HTTPListener(props);
        ListenerAdmin.registerListener(https, "WmRoot");
        https.startListening();
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    @Test
    void httpsListenerAnswersOverTlsAndLogsTheSession() throws Exception {
        // the listener is kept with WmRoot's listeners
        try (var files = Files.walk(home)) {
            assertTrue(files.filter(f -> f.getFileName().toString().equals("listeners.cnf")).anyMatch(f -> {
                try {
                    return Files.readString(f).contains("HTTPSListener@" + port);
                } catch (java.io.IOException e) {
                    return false;
                }
            }));
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, new SecureRandom());
        String body;
        try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("localhost", port)) {
            s.setSoTimeout(30_000);
            OutputStream out = s.getOutputStream();
            out.write(("GET /invoke/sample.math/addInts?num1=2&num2=3 HTTP/1.0\r\nHost: localhost\r\nCookie: ssnid="
                    + BehindLicence.adminSession() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            s.getInputStream().transferTo(all);
            body = all.toString(StandardCharsets.UTF_8);
            assertEquals("CN=localhost", ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
        }
        assertTrue(body.startsWith("HTTP/1.0 200") || body.startsWith("HTTP/1.1 200"), body);
        assertTrue(body.contains("5"), body);
        Path log = home.resolve("logs/inboundSSLSessions.log");
        long end = System.currentTimeMillis() + 10_000;
        while ((!Files.exists(log) || Files.size(log) == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(log), BehindLicence.log(home));
        String entry = Files.readString(log);
        assertTrue(entry.contains(Integer.toString(port)) && entry.contains("Administrator"), entry);
    }
}
