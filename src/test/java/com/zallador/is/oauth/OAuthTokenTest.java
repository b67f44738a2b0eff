package com.zallador.is.oauth;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import com.zallador.is.oauth.cachev2.ConfigStoreV2;
import com.zallador.is.oauth.cachev2.db.AccessTokenWriter;
import com.zallador.is.oauth.config.AllowedGrants;
import com.zallador.is.oauth.grant.ClientCredentialsGrant;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Scope;
import java.nio.file.Path;
import net.sf.ehcache.CacheEntry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's OAuth authorization server, in its process (over HTTP a client's request meets the
 * licence check first): a client registered in the store on ISInternal gets a client-credentials
 * token from pub.oauth:getAccessToken, and "Authorization: Bearer" that token signs in for a
 * service within its scope; with an external authorization server, its introspection decides.
 */
class OAuthTokenTest {

    @TempDir
    static Path home;
    static int port;
    static HttpServer externalServer;

    @BeforeAll
    static void start() throws Exception {
        // an external authorization server: its introspection endpoint knows one active token
        externalServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        externalServer.createContext("/introspect", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String basic = "Basic " + Base64.getEncoder().encodeToString("is-rs:Rs-secret-1".getBytes(StandardCharsets.UTF_8));
            byte[] json = (basic.equals(x.getRequestHeaders().getFirst("Authorization")) && body.contains("token=ext-good")
                    ? "{\"active\":true,\"scope\":\"math\"}" : "{\"active\":false}").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.sendResponseHeaders(200, json.length);
            x.getResponseBody().write(json);
            x.close();
        });
        externalServer.start();
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config/security/oauth"));
        Files.writeString(home.resolve("config/security/oauth/extAS.json"), "{\"name\":\"extAS\",\"introspection_endpoint\":"
                + "\"http://localhost:" + externalServer.getAddress().getPort() + "/introspect\",\"client_id\":\"is-rs\","
                + "\"client_secret\":\"Rs-secret-1\",\"user\":\"extCaller\"}", StandardCharsets.UTF_8);
        // the CSRF guard on, as the approval page's csrfToken expects it
        Files.createDirectories(home.resolve("config/security/csrf"));
        Files.writeString(home.resolve("config/security/csrf/csrfguard.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Values version=\"2.0\">\n  <value name=\"isEnabled\">true</value>\n</Values>\n", StandardCharsets.UTF_8);
        port = BehindLicence.start(home);
        UserManager.addUser("extCaller");
        // as the administrator registers them: a scope for the sample service, a confidential client
        Scope math = new Scope();
        math.setName("math");
        math.setValues(new String[] {"sample.math:addInts"});
        ConfigStore.getInstance().storeScopeMapping("math", math);
        ClientRegistration shop = new ClientRegistration();
        shop.setClientId("shop");
        shop.setName("shop");
        shop.setVersion("1.0");
        shop.setType(ClientRegistration.TYPE_CONFIDENTIAL);
        shop.setClientSecret("Shop-secret-1");
        shop.setEnabled(true);
        shop.setAllowedGrants(new AllowedGrants(4));
        shop.setScopes(new String[] {"math"});
        shop.setTokenLifetime(3600);
        ConfigStore.getInstance().storeClientRegistration("shop", shop);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
        externalServer.stop(0);
    }

    static User signIn(String user, String password, String url) throws Exception {
        InvokeState.setCurrentState(new InvokeState());
        return AuthenticationManager.authenticate(ISCredentials.create(user, password.toCharArray(), null, null, null, url, null),
                null, null);
    }

    @Test
    void clientCredentialsTokenSignsInForItsScope() throws Exception {
        // the client signs in with its id and secret (its user is made then) and asks for a token
        User client = signIn("shop", "Shop-secret-1", "invoke/pub.oauth/getAccessToken");
        assertEquals("shop", client.getName());
        InvokeState.setCurrentUser(client);
        IData out = Service.doInvoke("pub.oauth", "getAccessToken",
                IDataFactory.create(new Object[][] {{"grant_type", "client_credentials"}}));
        String token = IDataUtil.getString(out.getCursor(), "access_token");
        assertNotNull(token, out.toString());
        assertEquals("Bearer", IDataUtil.getString(out.getCursor(), "token_type"));
        assertEquals("math", IDataUtil.getString(out.getCursor(), "scope"));

        assertEquals("shop", signIn("Bearer", token, "invoke/sample.math/addInts").getName());
        assertThrows(AccessException.class, () -> signIn("Bearer", token, "invoke/sample.math/multiplyInts"));
        assertThrows(AccessException.class, () -> signIn("Bearer", "no-such-token", "invoke/sample.math/addInts"));
    }

    @Test
    void nestedCallThatRequiresTheSecretChecksIt() throws Exception {
        signIn("shop", "Shop-secret-1", "invoke/pub.oauth/getAccessToken");
        class Nested extends ClientCredentialsGrant {
            boolean check(String secret) throws Exception {
                return clientAuthenticated("shop", secret);
            }
        }
        System.setProperty("watt.server.oauth.token.endpoint.local.requireSecret", "true");
        try {
            InvokeState.setCurrentState(new InvokeState());
            assertThrows(OAuthClientException.class, () -> new Nested().check("not-the-secret"));
            assertTrue(new Nested().check("Shop-secret-1"));
        } finally {
            System.clearProperty("watt.server.oauth.token.endpoint.local.requireSecret");
        }
    }

    @Test
    void writerDeletesAStoredTokenTheCacheNoLongerHolds() throws Exception {
        InvokeState.setCurrentUser(signIn("shop", "Shop-secret-1", "invoke/pub.oauth/getAccessToken"));
        IData out = Service.doInvoke("pub.oauth", "getAccessToken",
                IDataFactory.create(new Object[][] {{"grant_type", "client_credentials"}}));
        String token = IDataUtil.getString(out.getCursor(), "access_token");
        ((ConfigStoreV2) ConfigStore.getInstance()).getCacheHelper().getAccessTokenCache().remove(token);
        String tokenId = ConfigStore.getInstance().getAccessTokenFromAllStores(token).getTokenId();
        assertNotNull(ConfigStore.getInstance().getPersistor().getLazyTokenLoader().apply(tokenId));

        // the token has no refresh token, so deleting its access token deletes it from the store
        new AccessTokenWriter().delete(new CacheEntry(token, null));
        assertNull(ConfigStore.getInstance().getPersistor().getLazyTokenLoader().apply(tokenId));
    }

    @Test
    void validateAccessTokenAnswersAResourceServerForATokenIssuedHere() throws Exception {
        InvokeState.setCurrentUser(signIn("shop", "Shop-secret-1", "invoke/pub.oauth/getAccessToken"));
        String token = IDataUtil.getString(Service.doInvoke("pub.oauth", "getAccessToken",
                IDataFactory.create(new Object[][] {{"grant_type", "client_credentials"}})).getCursor(), "access_token");
        // as a resource server that names this server by its alias invokes it, with the administrator
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        IData out = Service.doInvoke("wm.server.oauth", "validateAccessToken",
                IDataFactory.create(new Object[][] {{"token", token}, {"request_uri", "sample.math:addInts"}}));
        assertEquals("shop", IDataUtil.getString(out.getCursor(), "client_id"), out.toString());
        assertEquals("math", IDataUtil.getString(out.getCursor(), "scopes"));
        assertNotNull(IDataUtil.getString(out.getCursor(), "resource_owner"), out.toString());
        assertNull(IDataUtil.getIData(out.getCursor(), "oauth_error"));
        out = Service.doInvoke("wm.server.oauth", "validateAccessToken",
                IDataFactory.create(new Object[][] {{"token", "made-up"}, {"request_uri", "sample.math:addInts"}}));
        IData error = IDataUtil.getIData(out.getCursor(), "oauth_error");
        assertEquals("invalid_token", IDataUtil.getString(error.getCursor(), "error"), out.toString());
        assertEquals("ISS.0010.8044", IDataUtil.getString(error.getCursor(), "msgKey"));
        assertNull(IDataUtil.getString(out.getCursor(), "resource_owner"));
    }

    @Test
    void externalServersIntrospectionDecidesWhenItIsTheAuthorizationServer() throws Exception {
        Config.setProperty("watt.server.oauth.authServer.alias", "extAS");
        try {
            assertEquals("extCaller", signIn("Bearer", "ext-good", "invoke/sample.math/addInts").getName());
            assertThrows(AccessException.class, () -> signIn("Bearer", "ext-revoked", "invoke/sample.math/addInts"));
        } finally {
            Config.setProperty("watt.server.oauth.authServer.alias", "local");
        }
    }

    @Test
    void tokenEndpointAnswersAClientsErrorsOverHttp() throws Exception {
        // the administrator's session is no registered client
        String ssnid = BehindLicence.adminSession();
        BehindLicence.Response r = BehindLicence.get(port, ssnid, "/invoke/pub.oauth/getAccessToken?grant_type=client_credentials");
        assertEquals(400, r.code(), r.toString());
        assertTrue(r.body.contains("\"error\" : \"invalid_client\""), r.body);
        r = BehindLicence.get(port, ssnid, "/invoke/pub.oauth/getAccessToken?grant_type=magic");
        assertEquals(400, r.code(), r.toString());
        assertTrue(r.body.contains("\"error\" : \"unsupported_grant_type\""), r.body);
    }

    /** The approval page of the authorization endpoint, posted back with its fields (the CSRF token if withToken) and approved true or false. */
    static BehindLicence.Response authorizeAndAnswer(String query, boolean approved, boolean withToken) throws Exception {
        String ssnid = BehindLicence.adminSession();
        BehindLicence.Response page = BehindLicence.get(port, ssnid, "/invoke/pub.oauth/authorize?" + query);
        assertEquals(200, page.code(), page.toString());
        assertTrue(page.body.contains("Web App 2.0 asks for access to:") && page.body.contains("<li>math</li>"), page.body);
        assertTrue(page.body.contains("name=\"secureCSRFToken\""), page.body);
        StringBuilder form = new StringBuilder("approved=" + approved);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page.body);
        while (m.find()) {
            if (!withToken && m.group(1).equals("secureCSRFToken")) continue;
            form.append('&').append(m.group(1)).append('=').append(java.net.URLEncoder.encode(m.group(2).replace("&quot;", "\"")
                    .replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"), StandardCharsets.UTF_8));
        }
        return BehindLicence.request(port, ssnid, "POST", "/invoke/pub.oauth/approve", "application/x-www-form-urlencoded",
                form.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void authorizationEndpointRedirectsWithTheOwnersAnswer() throws Exception {
        ClientRegistration web = new ClientRegistration();
        web.setClientId("webapp");
        web.setName("Web App");
        web.setVersion("2.0");
        web.setType(ClientRegistration.TYPE_PUBLIC);
        web.setEnabled(true);
        web.setAllowedGrants(new AllowedGrants(3));
        web.setScopes(new String[] {"math"});
        web.setRedirectURIs(new String[] {"http://localhost/cb"});
        web.setTokenLifetime(3600);
        ConfigStore.getInstance().storeClientRegistration("webapp", web);
        String cb = "&redirect_uri=" + java.net.URLEncoder.encode("http://localhost/cb", StandardCharsets.UTF_8);

        BehindLicence.Response r = authorizeAndAnswer("response_type=code&client_id=webapp&scope=math&state=s1" + cb, true, true);
        assertEquals(302, r.code(), r.toString());
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("^http://localhost/cb\\?code=([^&]+)&.*state=s1").matcher(r.header("Location"));
        assertTrue(code.find(), r.toString());
        String exchange = "pub.oauth/getAccessToken?grant_type=authorization_code&client_id=webapp&code=" + code.group(1) + cb;
        r = BehindLicence.invoke(port, exchange);
        assertEquals(200, r.code(), r.toString());
        java.util.regex.Matcher token = java.util.regex.Pattern.compile("\"access_token\"\\s*:\\s*\"(\\w+)\"").matcher(r.body);
        assertTrue(token.find(), r.body);
        assertEquals("Administrator", signIn("Bearer", token.group(1), "invoke/sample.math/addInts").getName(), "the approving owner");
        System.setProperty("watt.server.oauth.custom.responseHeader", "true");
        try {
            r = BehindLicence.invoke(port, exchange);
            assertEquals(400, r.code(), r.toString());
            assertTrue(r.header("X-OAuth-Error").startsWith("invalid_request "), "a used code is refused: " + r);
        } finally {
            System.clearProperty("watt.server.oauth.custom.responseHeader");
        }

        r = authorizeAndAnswer("response_type=code&client_id=webapp&scope=math&state=s2" + cb, false, true);
        assertEquals("http://localhost/cb?error=access_denied&state=s2", r.header("Location"), r.toString());
        r = authorizeAndAnswer("response_type=token&client_id=webapp&scope=math" + cb, true, true);
        assertTrue(r.header("Location").matches("http://localhost/cb#access_token=\\w+&token_type=Bearer&expires_in=3600.*"), r.toString());
        r = authorizeAndAnswer("response_type=code&client_id=webapp&scope=math&state=s3" + cb, true, false);
        assertEquals(403, r.code(), "an approval without the page's CSRF token: " + r);
        assertNull(r.header("Location"), r.toString());
        r = BehindLicence.get(port, BehindLicence.adminSession(), "/invoke/pub.oauth/authorize?response_type=code&client_id=nobody" + cb);
        assertEquals(400, r.code(), "an unknown client: " + r);
        // the page's logo, at the default of watt.server.oauth.approvalpage.logo
        r = BehindLicence.get(port, BehindLicence.adminSession(), Config.getProperty("watt.server.oauth.approvalpage.logo"));
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.header("Content-Type").startsWith("image/gif") && r.body.startsWith("GIF89a"), r.toString());
    }

    @Test
    void approvalKeepsTheQueryOfARegisteredRedirectUri() throws Exception {
        ClientRegistration web = new ClientRegistration();
        web.setClientId("webquery");
        web.setName("Web App");
        web.setVersion("2.0");
        web.setType(ClientRegistration.TYPE_PUBLIC);
        web.setEnabled(true);
        web.setAllowedGrants(new AllowedGrants(1));
        web.setScopes(new String[] {"math"});
        web.setRedirectURIs(new String[] {"http://localhost/cb?app=1"});
        ConfigStore.getInstance().storeClientRegistration("webquery", web);
        BehindLicence.Response r = authorizeAndAnswer("response_type=code&client_id=webquery&scope=math&redirect_uri="
                + java.net.URLEncoder.encode("http://localhost/cb?app=1", StandardCharsets.UTF_8), true, true);
        assertTrue(r.header("Location").matches("http://localhost/cb\\?app=1&code=[^?]+"), r.toString());
    }
}
