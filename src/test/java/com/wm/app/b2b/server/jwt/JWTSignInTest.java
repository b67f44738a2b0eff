package com.wm.app.b2b.server.jwt;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.testing.BehindLicence;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Date;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sign-in with a JWT, over HTTP in the administrator's session before any user is on it, and in
 * the server's process: the issuer's certificate in a truststore alias of config/security/keystore
 * (a keystore made by keytool), the issuer mapped to it in config/jwt/jwt.cnf, both read by the
 * start.
 */
class JWTSignInTest {

    @TempDir
    static Path home;
    static int port;
    static PrivateKey issuerKey;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(home);
        Path jks = home.resolve("config/issuer.jks");
        Files.createDirectories(jks.getParent());
        BehindLicence.keytool("-genkeypair", "-alias", "issuer", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=test-issuer", "-validity", "2", "-storetype", "JKS", "-keystore", jks.toString(),
                "-storepass", "changeit", "-keypass", "changeit");
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jks.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        issuerKey = (PrivateKey) ks.getKey("issuer", "changeit".toCharArray());

        Files.createDirectories(home.resolve("config/security/keystore"));
        Files.writeString(home.resolve("config/security/keystore/jwtissuers_ts_config.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"securityConfigParams\">&lt;securityConfigParams&gt;&lt;truststore alias=\"jwtIssuers\" location=\"" + jks
                + "\" type=\"JKS\"/&gt;&lt;/securityConfigParams&gt;</value>\n"
                + "</Values>\n", StandardCharsets.UTF_8);
        Files.createDirectories(home.resolve("config/jwt"));
        Files.writeString(home.resolve("config/jwt/jwt.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n"
                + "  <record javaclass=\"com.wm.data.ISMemDataImpl\">\n"
                + "    <array name=\"trustedIssuers\" javaclass=\"[Lcom.wm.data.IData;\"><record javaclass=\"com.wm.data.ISMemDataImpl\">"
                + "<value name=\"issuer\">test-issuer</value></record></array>\n"
                + "    <array name=\"issuerCertificateMappings\" javaclass=\"[Lcom.wm.data.IData;\"><record javaclass=\"com.wm.data.ISMemDataImpl\">"
                + "<value name=\"issuer\">test-issuer</value><value name=\"truststoreAlias\">jwtIssuers</value>"
                + "<value name=\"certificateAlias\">issuer</value></record></array>\n"
                + "  </record>\n</IDataXMLCoder>\n", StandardCharsets.UTF_8);
        port = BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    static String jwt(String issuer, String subject, long expiresInSeconds) throws Exception {
        SignedJWT t = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder().issuer(issuer).subject(subject)
                .expirationTime(new Date(System.currentTimeMillis() + expiresInSeconds * 1000)).build());
        t.sign(new RSASSASigner(issuerKey));
        return t.serialize();
    }

    /** Signs in as a request with "Authorization: Bearer" does, on a thread with the request's invoke state. */
    static String signIn(String token) throws Exception {
        InvokeState.setCurrentState(new InvokeState());
        return AuthenticationManager.authenticate(ISCredentials.create("Bearer", token.toCharArray(), null, null, null,
                "invoke/sample.math/addInts", null), null, null).getName();
    }

    @Test
    void unknownIssuerAndExpiredTokenAreRefused() throws Exception {
        assertThrows(AccessException.class, () -> signIn(jwt("someone-else", "Administrator", 300)));
        assertThrows(AccessException.class, () -> signIn(jwt("test-issuer", "Administrator", -600)));
    }

    @Test
    void bearerTokenOverHttpSignsInTheAdministratorsSession() throws Exception {
        // the administrator's session (it takes no licence seat) before any user is on it
        Session s = SessionManager.create().createContext("test", UserManager.getUser("Administrator"));
        BehindLicence.Response r = BehindLicence.request(port, s.getSessionID(), "GET", "/invoke/sample.math/addInts?num1=2&num2=3",
                null, null, "Authorization: Bearer " + jwt("test-issuer", "Administrator", 300));
        assertEquals(200, r.code(), r.toString());
        assertEquals("Administrator", s.getUser().getName());
        Session other = SessionManager.create().createContext("test", UserManager.getUser("Administrator"));
        r = BehindLicence.request(port, other.getSessionID(), "GET", "/invoke/sample.math/addInts?num1=2&num2=3", null, null,
                "Authorization: Bearer " + jwt("someone-else", "Administrator", 300));
        assertEquals(401, r.code(), r.toString());
    }
}
