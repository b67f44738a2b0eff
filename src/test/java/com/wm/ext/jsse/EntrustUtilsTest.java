package com.wm.ext.jsse;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.testing.BehindLicence;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host check of a TLS connection, on the session of a real handshake with a server on loopback. */
class EntrustUtilsTest {

    @TempDir
    Path dir;

    @Test
    void hostNamedInTheCertificatesAlternativeNamesIsVerified() throws Exception {
        SSLSession session = handshake("CN=other", "san=dns:localhost,ip:127.0.0.1");
        HostnameVerifier verifier = EntrustUtils.getEntrusthostnameverifier();
        assertTrue(verifier.verify("localhost", session));
        assertTrue(verifier.verify("127.0.0.1", session));
        assertFalse(verifier.verify("other", session));
        assertFalse(verifier.verify("127.0.0.2", session));
    }

    @Test
    void withoutAlternativeNamesTheCommonNameWithItsWildcardIsVerified() throws Exception {
        SSLSession session = handshake("CN=*.example.com", null);
        HostnameVerifier verifier = EntrustUtils.getEntrusthostnameverifier();
        assertTrue(verifier.verify("foo.example.com", session));
        assertFalse(verifier.verify("a.b.example.com", session));
        assertFalse(verifier.verify("example.com", session));
    }

    /** The session of a client that trusts any certificate, after its handshake with a server that presents the named key. */
    private SSLSession handshake(String dname, String ext) throws Exception {
        Path jks = dir.resolve("server.jks");
        if (ext == null) {
            BehindLicence.keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-validity", "2",
                    "-storetype", "JKS", "-keystore", jks.toString(), "-storepass", "storepw", "-keypass", "storepw");
        } else {
            BehindLicence.keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-ext", ext,
                    "-validity", "2", "-storetype", "JKS", "-keystore", jks.toString(), "-storepass", "storepw", "-keypass", "storepw");
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jks.toFile())) {
            ks.load(in, "storepw".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "storepw".toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        try (SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread accept = new Thread(() -> {
                try (SSLSocket s = (SSLSocket) ss.accept()) {
                    s.startHandshake();
                    s.getInputStream().read();
                } catch (Exception e) {
                    // the client has gone
                }
            });
            accept.start();
            try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), ss.getLocalPort())) {
                s.startHandshake();
                return s.getSession();
            } finally {
                accept.join(10000);
            }
        }
    }
}
