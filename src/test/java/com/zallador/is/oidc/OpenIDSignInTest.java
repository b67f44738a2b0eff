package com.zallador.is.oidc;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.HTTPListener;
import com.wm.app.b2b.server.IDProviderUser;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.util.Values;
import com.zallador.is.oidc.store.IdProviderStore;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OpenID Connect code flow with an identity provider served by this test on loopback (token
 * endpoint and JWKS), configured in config/security/openid/testIdP.json, for a listener whose
 * clientAuth is idProvider: its redirect to the provider, then the callback with the code over HTTP.
 */
class OpenIDSignInTest {

    @TempDir
    static Path home;
    static int port;
    static int idpPort;
    static HttpServer idp;
    // a client secret as providers hand them out, with '+', '/' and '='
    static final String POST_SECRET = "Qm9i+c2VjcmV0/Mg==";

    @BeforeAll
    static void start() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        var pair = kpg.generateKeyPair();
        RSAKey key = new RSAKey.Builder((RSAPublicKey) pair.getPublic()).keyID("k1").build();
        idp = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String issuer = "http://localhost:" + idp.getAddress().getPort();
        idp.createContext("/jwks", x -> answer(x, 200, "{\"keys\":[" + key.toJSONString() + "]}"));
        idp.createContext("/token", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String basic = "Basic " + Base64.getEncoder().encodeToString("is-client:Client-secret-1".getBytes(StandardCharsets.UTF_8));
            // or, for client_secret_post, the client's credentials as fields of the form body
            var form = java.util.Arrays.stream(body.split("&")).map(p -> URLDecoder.decode(p, StandardCharsets.UTF_8)).toList();
            boolean post = form.contains("client_id=is-client") && form.contains("client_secret=" + POST_SECRET);
            if (!body.contains("code=good-code") || !(post || basic.equals(x.getRequestHeaders().getFirst("Authorization")))) {
                answer(x, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            try {
                SignedJWT id = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
                        new JWTClaimsSet.Builder().issuer(issuer).audience("is-client").subject("alice").issueTime(new Date())
                                // its base64url has '_' (a run of '?' bytes), which the claims' decoding must read
                                .claim("note", "????????")
                                .expirationTime(new Date(System.currentTimeMillis() + 300_000)).build());
                id.sign(new RSASSASigner((RSAPrivateKey) pair.getPrivate()));
                answer(x, 200, "{\"access_token\":\"at-1\",\"token_type\":\"Bearer\",\"id_token\":\"" + id.serialize() + "\"}");
            } catch (Exception e) {
                answer(x, 500, "{}");
            }
        });
        idp.start();

        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config/security/openid"));
        Files.writeString(home.resolve("config/security/openid/testIdP.json"), "{\"name\":\"testIdP\",\"issuer\":\"" + issuer
                + "\",\"client_id\":\"is-client\",\"client_secret\":\"Client-secret-1\",\"authorization_endpoint\":\"" + issuer
                + "/authorize\",\"token_endpoint\":\"" + issuer + "/token\",\"jwks_uri\":\"" + issuer + "/jwks\","
                + "\"response_type\":\"code\",\"id_token_signing_alg\":\"RS256\",\"token_endpoint_auth_method\":\"client_secret_basic\","
                + "\"redirection_endpoint_host\":\"localhost\",\"redirection_endpoint_port\":\"5555\"}", StandardCharsets.UTF_8);
        // a provider that takes the client's credentials in the token request's body, as the shipped salesforce.com does
        Files.writeString(home.resolve("config/security/openid/postIdP.json"), "{\"name\":\"postIdP\",\"issuer\":\"" + issuer
                + "/post\",\"client_id\":\"is-client\",\"client_secret\":\"" + POST_SECRET + "\",\"token_endpoint\":\"" + issuer
                + "/token\",\"token_endpoint_auth_method\":\"client_secret_post\",\"redirection_endpoint_host\":\"localhost\"}",
                StandardCharsets.UTF_8);
        port = BehindLicence.start(home);
        // as the administrator maps the provider's subject alice to an administrator's account
        IDProviderUser alice = (IDProviderUser) UserManager.addProviderUser("aliceAdmin");
        alice.setIdentityProvider("testIdP");
        alice.addIdToken("sub", "alice");
        alice.add(UserManager.getAdminGroup());
        UserManager.getAdminGroup().add(alice);
        // a listener whose clients sign in at the provider
        idpPort = BehindLicence.freePort();
        Values props = new Values();
        props.put("port", Integer.toString(idpPort));
        props.put("clientAuth", "idProvider");
        props.put("idProvider", "testIdP");
        ServerListenerIf listener = new HTTPListener(props);
        ListenerAdmin.registerListener(listener, "WmRoot");
        listener.startListening();
    }

    static void answer(HttpExchange x, int code, String json) throws java.io.IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
        idp.stop(0);
    }

    /** The Location of the listener's redirect for a request of the session (made in-process), with its state. */
    static String redirect(Session s, String requestURI) {
        InvokeState state = new InvokeState();
        state.setSession(s);
        InvokeState.setCurrentState(state);
        return IdProviderStore.getProvider("testIdP").getCommunicator().getAuthorizationEndpointURI(requestURI, 0);
    }

    static String state(String location) throws Exception {
        Matcher m = Pattern.compile("[?&]state=([^&]+)").matcher(location);
        assertTrue(m.find(), location);
        return URLDecoder.decode(m.group(1), "UTF-8");
    }

    @Test
    void listenerRedirectsToTheProviderAndTheCodeExchangeSignsInTheMappedUser() throws Exception {
        // a new session meets the licence check first; an earlier id that the server maps to an
        // administrator's session is the listener's other case for a client to sign in at the provider
        SessionManager sessions = SessionManager.create();
        Session earlier = sessions.createContext("test", UserManager.getUser("Administrator"));
        sessions.mapSessionIDs("earlier-" + earlier.getSessionID(), earlier.getSessionID());
        BehindLicence.Response r = BehindLicence.get(idpPort, "earlier-" + earlier.getSessionID(), "/invoke/sample.math/addInts?num1=2&num2=3");
        assertEquals(302, r.code(), r + BehindLicence.log(home));
        String location = r.header("Location");
        assertTrue(location.startsWith("http://localhost:" + idp.getAddress().getPort() + "/authorize?response_type=code&client_id=is-client"),
                location);
        assertTrue(location.contains("redirect_uri=" + URLEncoder.encode("https://localhost:5555/invoke/wm.server.security.openid/codeCallback",
                "UTF-8")), location);

        // that session ends with the redirect: the browser comes back with the code in a session of its own
        Session s = sessions.createContext("test", UserManager.getUser("Administrator"));
        r = BehindLicence.get(idpPort, s.getSessionID(), "/invoke/wm.server.security.openid/codeCallback?code=good-code&state="
                + state(location));
        assertEquals(302, r.code(), r + BehindLicence.log(home));
        assertTrue(r.header("Location").endsWith("/invoke/sample.math/addInts?num1=2&num2=3"), r.toString());
        assertEquals("aliceAdmin", s.getUser().getName());
        r = BehindLicence.get(idpPort, s.getSessionID(), "/invoke/sample.math/addInts?num1=2&num2=3");
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("5"), r.body);
    }

    @Test
    void theUserWhoseClaimsMatchIsSignedInAfterOneWhoseClaimsDoNot() throws Exception {
        // an account for the same subject that also asks for a claim the token lacks, looked at before aliceAdmin
        IDProviderUser other = (IDProviderUser) UserManager.addProviderUser("aliceEmail");
        other.setIdentityProvider("testIdP");
        other.addIdToken("sub", "alice");
        other.addIdToken("email", "alice@example.com");
        try {
            Session s = SessionManager.create().createContext("test", UserManager.getUser("Administrator"));
            BehindLicence.Response r = BehindLicence.get(port, s.getSessionID(),
                    "/invoke/wm.server.security.openid/codeCallback?code=good-code&state=" + state(redirect(s, "/invoke/sample.math/addInts")));
            assertEquals(302, r.code(), r.toString());
            assertEquals("aliceAdmin", s.getUser().getName());
        } finally {
            UserManager.deleteUser("aliceEmail");
        }
    }

    @Test
    void clientSecretPostGetsTheTokens() throws Exception {
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        var tokens = IdProviderStore.getProvider("postIdP").getCommunicator().requestAccessAndIdTokens("good-code");
        assertNotNull(com.wm.data.IDataUtil.getString(tokens.getCursor(), "id_token"), String.valueOf(tokens));
    }

    @Test
    void clientSecretBasicWithATruststoreAliasGetsTheTokens() throws Exception {
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        IdProvider provider = IdProviderStore.getProvider("testIdP");
        provider.setTrustStoreAlias("DEFAULT_IS_TRUSTSTORE");
        try {
            var tokens = provider.getCommunicator().requestAccessAndIdTokens("good-code");
            assertNotNull(com.wm.data.IDataUtil.getString(tokens.getCursor(), "id_token"), String.valueOf(tokens));
        } finally {
            provider.setTrustStoreAlias(null);
        }
    }

    @Test
    void codeTheProviderRefusesSignsInNoOne() throws Exception {
        Session s = SessionManager.create().createContext("test", UserManager.getUser("Administrator"));
        String location = redirect(s, "/invoke/sample.math/addInts");
        BehindLicence.Response r = BehindLicence.get(port, s.getSessionID(),
                "/invoke/wm.server.security.openid/codeCallback?code=stolen&state=" + state(location));
        assertEquals(401, r.code(), r.toString());
        assertTrue(s.getUser() == null || !s.getUser().getName().equals("aliceAdmin"));
        // a state that no redirect gave
        r = BehindLicence.get(port, s.getSessionID(), "/invoke/wm.server.security.openid/codeCallback?code=good-code&state=nothing");
        assertEquals(400, r.code(), r.toString());
    }
}
