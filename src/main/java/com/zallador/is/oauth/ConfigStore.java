package com.zallador.is.oauth;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.config.CacheManagerConfigBase;
import com.wm.data.IData;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;
import com.zallador.is.oauth.cache.OAuthPersistor;
import com.zallador.is.oauth.cache.db.CacheCallbackHandler;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.AuthCode;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.ConfigBase;
import com.zallador.is.oauth.config.PKCEData;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store of the OAuth configuration: client registrations, tokens, access and refresh tokens,
 * authorization codes, PKCE challenges and scope mappings. The server uses the cache-backed store
 * for its cache configuration (the Ehcache 3 store on a TCDB cache, else the Ehcache 2 store),
 * which subclasses this one and keeps its records in a database through the persistor; when that
 * store cannot be loaded, this store keeps everything in memory.
 */
public class ConfigStore {

    public static final String STORE_V2 = "com.zallador.is.oauth.cachev2.ConfigStoreV2";
    public static final String STORE_V3 = "com.zallador.is.oauth.cachev3.ConfigStoreV3";

    /** The start of the password manager handles under which client secrets were once kept. */
    public static final String CLIENT_SECRET_HANDLE_PREFIX = "oauth.client.";

    /** Loads the stored OAuth records into the caches. */
    public interface CacheLoader {
        void loadCaches() throws Exception;
    }

    private static ConfigStore instance;

    private final Map<String, ClientRegistration> clients = new ConcurrentHashMap<String, ClientRegistration>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();
    private final Map<String, AccessToken> accessTokens = new ConcurrentHashMap<String, AccessToken>();
    private final Map<String, RefreshToken> refreshTokens = new ConcurrentHashMap<String, RefreshToken>();
    private final Map<String, AuthCode> authCodes = new ConcurrentHashMap<String, AuthCode>();
    private final Map<String, PKCEData> pkceData = new ConcurrentHashMap<String, PKCEData>();
    private final Map<String, Scope> scopes = new ConcurrentHashMap<String, Scope>();
    private CacheLoader cacheLoader;
    private OAuthPersistor persistor;

    protected ConfigStore() {
    }

    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            String cls = CacheManagerConfigBase.isTCDB() ? STORE_V3 : STORE_V2;
            try {
                instance = (ConfigStore) Class.forName(cls).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                Server.logError(e);
                instance = new ConfigStore();
            }
        }
        return instance;
    }

    /** Prepares the store; the in-memory store starts empty. */
    public void init() throws Exception {
    }

    /** The loader of the caches, or null when the store has no caches. */
    public CacheLoader getCacheLoader() {
        return cacheLoader;
    }

    protected void setCacheLoader(CacheLoader cacheLoader) {
        this.cacheLoader = cacheLoader;
    }

    /** The database behind the caches, or null when the store keeps its records in memory only. */
    public OAuthPersistor getPersistor() {
        return persistor;
    }

    public void setPersistor(OAuthPersistor persistor) {
        this.persistor = persistor;
    }

    /**
     * Sets the loader that fills the caches from the persistor: the client registrations, the
     * scope mappings and the tokens with their (unexpired) access tokens and refresh tokens. The
     * records read are marked as updates, so a cache writer that stores them again updates their
     * rows rather than inserting them.
     */
    protected void initLoader() {
        setCacheLoader(new CacheLoader() {
            @Override
            public void loadCaches() throws Exception {
                final OAuthPersistor p = getPersistor();
                if (p == null) {
                    return;
                }
                p.loadClientRegistrations(new CacheCallbackHandler<ClientRegistration>() {
                    @Override
                    public void process(ClientRegistration reg) {
                        storeClientRegistration(reg.getClientId(), reg);
                    }
                });
                p.loadScopeData(new CacheCallbackHandler<Scope>() {
                    @Override
                    public void process(Scope scope) {
                        storeScopeMapping(scope.getName(), scope);
                    }
                });
                p.loadTokens(new CacheCallbackHandler<Token>() {
                    @Override
                    public void process(Token token) {
                        storeToken(token.getTokenId(), token);
                    }
                });
                p.loadAccessToken(new CacheCallbackHandler<AccessToken>() {
                    @Override
                    public void process(AccessToken accessToken) {
                        // an access token that has expired is not cached again
                        long expire = accessToken.getExpireTime();
                        if ((expire <= 0 || expire > System.currentTimeMillis())
                                && getToken(accessToken.getTokenId()) != null) {
                            putAccessTokenToCache(accessToken.getAccessTokenId(), accessToken);
                        }
                    }
                });
                p.loadRefreshToken(new CacheCallbackHandler<RefreshToken>() {
                    @Override
                    public void process(RefreshToken refreshToken) {
                        storeRefreshToken(refreshToken.getRefreshTokenId(), refreshToken);
                    }
                });
            }
        });
    }

    /** The client secret once kept in the password manager for the client; null when none is. */
    public static String getSecretFromPassMan(String clientId) throws PasswordManagerException {
        PasswordManager pm = OutboundPasswordManager.getPasswordManager();
        if (pm == null || clientId == null) {
            return null;
        }
        WmSecureString secret = pm.retrievePassword(CLIENT_SECRET_HANDLE_PREFIX + clientId);
        return (secret == null) ? null : secret.toString();
    }

    /** Removes the client secret of the client from the password manager. */
    public static boolean removeSecretFromPassMan(String clientId) throws PasswordManagerException {
        PasswordManager pm = OutboundPasswordManager.getPasswordManager();
        if (pm == null || clientId == null) {
            return false;
        }
        return pm.removePassword(CLIENT_SECRET_HANDLE_PREFIX + clientId);
    }

    // ---- client registrations

    public ClientRegistration getClientRegistration(String clientId) {
        return (clientId == null) ? null : clients.get(clientId);
    }

    public void storeClientRegistration(String clientId, ClientRegistration registration) {
        clients.put(clientId, registration);
    }

    /** Removes the registration and the tokens of the client. */
    public void removeClientRegistration(String clientId) throws Exception {
        clients.remove(clientId);
        for (Token t : new ArrayList<Token>(tokens.values())) {
            if (clientId.equals(t.getClientId())) {
                removeToken(t.getTokenId());
            }
        }
    }

    /** The registration with the name and version (compared without case), or null. */
    public ClientRegistration getClientRegUsingClientName(String clientName, String version) {
        for (ClientRegistration reg : clients.values()) {
            if (reg.getName() != null && reg.getName().equalsIgnoreCase(clientName) && reg.getVersion() != null
                    && reg.getVersion().equalsIgnoreCase(version)) {
                return reg;
            }
        }
        return null;
    }

    public IData[] listClientRegistrations() {
        return asIData(clients.values());
    }

    // ---- tokens

    public Token getToken(String tokenId) {
        return (tokenId == null) ? null : tokens.get(tokenId);
    }

    /** The token from the cache, or else from the database behind it. */
    public Token getTokenFromAllStores(String tokenId) throws Exception {
        Token t = getToken(tokenId);
        if (t == null && tokenId != null && getPersistor() != null) {
            t = getPersistor().getLazyTokenLoader().apply(tokenId);
        }
        return t;
    }

    public void storeToken(String tokenId, Token token) {
        tokens.put(tokenId, token);
    }

    /** Removes the token with its access and refresh tokens. */
    public void removeToken(String tokenId) throws Exception {
        Token t = tokens.remove(tokenId);
        if (t != null) {
            if (t.getAccessTokenId() != null) {
                accessTokens.remove(t.getAccessTokenId());
            }
            if (t.getRefreshTokenId() != null) {
                refreshTokens.remove(t.getRefreshTokenId());
            }
        }
    }

    /** Removes every token (and access and refresh token). */
    public void removeAllTokens() throws Exception {
        tokens.clear();
        accessTokens.clear();
        refreshTokens.clear();
    }

    /** Removes the tokens issued for the authorization code (it was used twice). */
    public void removeAllTokensForAuthCode(String authCode) throws Exception {
        for (Token t : new ArrayList<Token>(tokens.values())) {
            if (authCode != null && authCode.equals(t.getAuthCode())) {
                removeToken(t.getTokenId());
            }
        }
    }

    public IData[] listTokens(String clientId) {
        List<Token> list = new ArrayList<Token>();
        for (Token t : tokens.values()) {
            if (clientId == null || clientId.isEmpty() || clientId.equals(t.getClientId())) {
                list.add(t);
            }
        }
        return asIData(list);
    }

    // ---- access tokens

    public AccessToken getAccessToken(String accessTokenId) {
        return (accessTokenId == null) ? null : accessTokens.get(accessTokenId);
    }

    public void storeAccessToken(String accessTokenId, AccessToken accessToken) {
        accessToken.setBaseToken(getToken(accessToken.getTokenId()));
        accessTokens.put(accessTokenId, accessToken);
    }

    /** Puts the access token into the cache only (it is already stored). */
    public void putAccessTokenToCache(String accessTokenId, AccessToken accessToken) {
        accessTokens.put(accessTokenId, accessToken);
    }

    /** The access token from the cache, or else from the database behind it. */
    public AccessToken getAccessTokenFromAllStores(String accessTokenId) {
        AccessToken a = getAccessToken(accessTokenId);
        if (a == null && accessTokenId != null && getPersistor() != null) {
            try {
                a = getPersistor().getLazyAccessTokenLoader().apply(accessTokenId);
            } catch (Exception e) {
                Server.logError(e);
            }
        }
        return a;
    }

    public void removeAccessToken(String accessTokenId) {
        accessTokens.remove(accessTokenId);
    }

    /**
     * Removes the access token and, unless the cache's writer asks (it removes the token itself),
     * the token it belongs to when that has no refresh token.
     */
    public void removeAccessToken(AccessToken accessToken, boolean isCalledFromWriter) throws Exception {
        accessTokens.remove(accessToken.getAccessTokenId());
        Token t = getToken(accessToken.getTokenId());
        if (!isCalledFromWriter && t != null && t.getRefreshTokenId() == null) {
            tokens.remove(t.getTokenId());
        }
    }

    public boolean removeAccessTokenUsingId(String accessTokenId) throws Exception {
        return accessTokenId != null && accessTokens.remove(accessTokenId) != null;
    }

    /** Removes up to maxRows access tokens that have expired and gives how many went. */
    public Long removeExpiredAccessTokens(int maxRows) throws Exception {
        long now = System.currentTimeMillis();
        long count = 0;
        for (AccessToken a : new ArrayList<AccessToken>(accessTokens.values())) {
            if (maxRows > 0 && count >= maxRows) {
                break;
            }
            if (a.getExpireTime() > 0 && a.getExpireTime() <= now) {
                removeAccessToken(a, false);
                count++;
            }
        }
        return Long.valueOf(count);
    }

    public IData[] listAccessTokens(String clientId) {
        List<AccessToken> list = new ArrayList<AccessToken>();
        for (AccessToken a : accessTokens.values()) {
            Token t = getToken(a.getTokenId());
            if (clientId == null || clientId.isEmpty() || (t != null && clientId.equals(t.getClientId()))) {
                list.add(a);
            }
        }
        return asIData(list);
    }

    // ---- refresh tokens

    public RefreshToken getRefreshToken(String refreshTokenId) {
        return (refreshTokenId == null) ? null : refreshTokens.get(refreshTokenId);
    }

    /** The refresh token from the cache, or else from the database behind it. */
    public RefreshToken getRefreshTokenFromAllStores(String refreshTokenId) throws Exception {
        RefreshToken r = getRefreshToken(refreshTokenId);
        if (r == null && refreshTokenId != null && getPersistor() != null) {
            r = getPersistor().getLazyRefreshTokenLoader().apply(refreshTokenId);
        }
        return r;
    }

    public void storeRefreshToken(String refreshTokenId, RefreshToken refreshToken) {
        refreshTokens.put(refreshTokenId, refreshToken);
    }

    public void removeRefreshToken(String refreshTokenId) {
        refreshTokens.remove(refreshTokenId);
    }

    public void removeRefreshToken(RefreshToken refreshToken) throws Exception {
        refreshTokens.remove(refreshToken.getRefreshTokenId());
    }

    public IData[] listRefreshTokens(String clientId) {
        List<RefreshToken> list = new ArrayList<RefreshToken>();
        for (RefreshToken r : refreshTokens.values()) {
            Token t = getToken(r.getTokenId());
            if (clientId == null || clientId.isEmpty() || (t != null && clientId.equals(t.getClientId()))) {
                list.add(r);
            }
        }
        return asIData(list);
    }

    // ---- authorization codes and PKCE challenges

    public AuthCode getAuthCode(String authCodeId) {
        return (authCodeId == null) ? null : authCodes.get(authCodeId);
    }

    public void storeAuthCode(String authCodeId, AuthCode authCode) {
        authCodes.put(authCodeId, authCode);
    }

    public void removeAuthCode(String authCodeId) {
        authCodes.remove(authCodeId);
    }

    public PKCEData getPKCEData(String clientId) {
        return (clientId == null) ? null : pkceData.get(PKCEData.makePKCEKey(clientId));
    }

    public void storePKCEData(String clientId, PKCEData data) {
        pkceData.put(PKCEData.makePKCEKey(clientId), data);
    }

    public void removePKCEData(String clientId) {
        pkceData.remove(PKCEData.makePKCEKey(clientId));
    }

    // ---- scopes

    public Scope getScopeMapping(String scopeName) {
        return (scopeName == null) ? null : scopes.get(scopeName);
    }

    public void storeScopeMapping(String scopeName, Scope scope) {
        scopes.put(scopeName, scope);
    }

    public void removeScopeMapping(String scopeName) {
        scopes.remove(scopeName);
    }

    public void removeAllScopeMappings() {
        scopes.clear();
    }

    public List<Scope> listScopeMappings() {
        return new ArrayList<Scope>(scopes.values());
    }

    /** Whether a token holds the scope. */
    public boolean isScopeInUse(String scopeName) {
        for (Token t : tokens.values()) {
            String[] s = t.getScopes();
            if (s != null) {
                for (String name : s) {
                    if (name.equals(scopeName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The seconds from now until expireTime (milliseconds since the epoch), the time a record is
     * kept in a cache; 0 when it has passed, -1 without one.
     */
    public int getAccessTokenTTL(Long expireTime) {
        if (expireTime == null || expireTime.longValue() <= 0) {
            return -1;
        }
        long seconds = (expireTime.longValue() - System.currentTimeMillis()) / 1000L;
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, seconds));
    }

    /** The seconds the access token is kept in a cache: until it expires, -1 when it does not. */
    public int getAccessTokenTTL(AccessToken accessToken) {
        return getAccessTokenTTL(Long.valueOf(accessToken.getExpireTime()));
    }

    private static IData[] asIData(Collection<? extends ConfigBase> records) {
        List<IData> list = new ArrayList<IData>(records.size());
        for (ConfigBase r : records) {
            IDataMap map = new IDataMap();
            r.getAsMap(map);
            list.add(map.getIData());
        }
        return list.toArray(new IData[list.size()]);
    }
}
