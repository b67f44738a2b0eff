package com.wm.app.b2b.server.ssllog;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.HTTPListener;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.certificate.CertificateMapDBUtil;
import com.wm.app.b2b.server.certificate.CertificateMapEntry;
import com.wm.app.b2b.server.certificate.CertificateMapper;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Values;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTPS listeners of the started server, with keystores made by keytool: the log of their TLS
 * sessions, and a listener that requires a client certificate, mapped to a user, to sign in.
 */
class HTTPSListenerTest {

    @TempDir
    static Path home;
    static int port;
    static int certPort;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.net.ssl.server.sessionlog=true\n", StandardCharsets.UTF_8);
        Path jks = home.resolve("config/server.jks");
        BehindLicence.keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "JKS", "-keystore", jks.toString(), "-storepass", "changeit", "-keypass", "changeit");
        // two clients' keys, both certificates in the listener's truststore
        Path trust = home.resolve("config/clients.jks");
        for (String client : new String[] {"mapped", "unmapped"}) {
            Path keys = home.resolve("config/" + client + ".jks");
            BehindLicence.keytool("-genkeypair", "-alias", client, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + client,
                    "-validity", "2", "-storetype", "JKS", "-keystore", keys.toString(), "-storepass", "changeit", "-keypass", "changeit");
            BehindLicence.keytool("-exportcert", "-alias", client, "-keystore", keys.toString(), "-storepass", "changeit",
                    "-file", home.resolve("config/" + client + ".cer").toString());
            BehindLicence.keytool("-importcert", "-noprompt", "-alias", client, "-file", home.resolve("config/" + client + ".cer").toString(),
                    "-storetype", "JKS", "-keystore", trust.toString(), "-storepass", "changeit");
        }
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

        // a listener that requires a client certificate of its truststore; one client is mapped to the administrator
        ISKeyStoreManager.getInstance().createTrustStore(IDataFactory.create(new Object[][] {{"keyStoreName", "clients"},
                {"keyStoreType", "JKS"}, {"keyStoreLocation", trust.toString()}, {"keyStorePassword", "changeit"}}));
        certPort = BehindLicence.freePort();
        Values certProps = new Values();
        certProps.put("port", Integer.toString(certPort));
        certProps.put("protocol", "HTTPS");
        certProps.put("keyStore", "serverKeys");
        certProps.put("keyAlias", "server");
        certProps.put("trustStore", "clients");
        certProps.put("clientAuth", "require");
        ServerListenerIf certListener = new HTTPListener(certProps);
        ListenerAdmin.registerListener(certListener, "WmRoot");
        certListener.startListening();
        X509Certificate mapped = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(home.resolve("config/mapped.cer")));
        assertTrue(CertificateMapper.current().addMapping(UserManager.getUser("Administrator"), mapped, CertificateMapEntry.CERT_USAGE_SSL));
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
        String body = invoke(port, null, BehindLicence.adminSession());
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

    @Test
    void clientCertificateMappedToAUserSignsInAsThatUser() throws Exception {
        // the administrator's session (it takes no licence seat) with no user yet: the certificate signs it in
        Session mappedSession = SessionManager.create().createContext("test", UserManager.getUser("Administrator"));
        String body = invoke(certPort, "mapped", mappedSession.getSessionID());
        assertTrue(body.startsWith("HTTP/1.0 200") || body.startsWith("HTTP/1.1 200"), body);
        assertEquals("Administrator", mappedSession.getUser().getName());

        Session other = SessionManager.create().createContext("test", UserManager.getUser("Administrator"));
        String refused = invoke(certPort, "unmapped", other.getSessionID());
        assertTrue(refused.startsWith("HTTP/1.0 401") || refused.startsWith("HTTP/1.1 401"), refused);

        // the mapping is kept: after a restart (a new process, which reads the map from its table) the client still signs in
        BehindLicence.stop();
        BehindLicence.start(home);
        java.lang.reflect.Field loaded = CertificateMapDBUtil.class.getDeclaredField("initialized");
        loaded.setAccessible(true);
        loaded.set(null, false);
        Session again = SessionManager.create().createContext("test", UserManager.getUser("Administrator"));
        body = invoke(certPort, "mapped", again.getSessionID());
        assertTrue(body.startsWith("HTTP/1.0 200") || body.startsWith("HTTP/1.1 200"), body);
    }

    @Test
    void updatingOneUsageOfACertificateKeepsItsOtherMappings() throws Exception {
        X509Certificate mapped = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(home.resolve("config/mapped.cer")));
        CertificateMapper mapper = CertificateMapper.current();
        assertTrue(mapper.addMapping(UserManager.getUser("Administrator"), mapped, CertificateMapEntry.CERT_USAGE_VERIFY));
        mapper.updateMapping(new CertificateMapEntry(UserManager.getUser("Administrator"), mapped, CertificateMapEntry.CERT_USAGE_ENCRYPT),
                CertificateMapEntry.CERT_USAGE_VERIFY);
        assertNotNull(mapper.getMapping(mapped, CertificateMapEntry.CERT_USAGE_SSL), "the SSL mapping is still there");
    }

    /** sample.math:addInts over TLS, with the client's key when one is named, and the session's cookie. */
    static String invoke(int port, String client, String ssnid) throws Exception {
        KeyManager[] keys = null;
        if (client != null) {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (var in = Files.newInputStream(home.resolve("config/" + client + ".jks"))) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            keys = kmf.getKeyManagers();
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(keys, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, new SecureRandom());
        try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("localhost", port)) {
            s.setSoTimeout(30_000);
            OutputStream out = s.getOutputStream();
            out.write(("GET /invoke/sample.math/addInts?num1=2&num2=3 HTTP/1.0\r\nHost: localhost\r\nCookie: ssnid="
                    + ssnid + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            s.getInputStream().transferTo(all);
            assertEquals("CN=localhost", ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
            return all.toString(StandardCharsets.UTF_8);
        }
    }
}
