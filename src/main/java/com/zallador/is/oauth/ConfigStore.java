package com.zallador.is.oauth;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.config.CacheManagerConfigBase;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store of the OAuth configuration: client registrations, tokens, access tokens and scope
 * mappings. The server uses the cache-backed store for its cache configuration (the Ehcache 3
 * store on a TCDB cache, else the Ehcache 2 store), which subclasses this one; when that store
 * cannot be loaded, this store keeps everything in memory.
 */
public class ConfigStore {

    public static final String STORE_V2 = "com.zallador.is.oauth.cachev2.ConfigStoreV2";
    public static final String STORE_V3 = "com.zallador.is.oauth.cachev3.ConfigStoreV3";

    /** Loads the stored OAuth records into the caches. */
    public interface CacheLoader {
        void loadCaches() throws Exception;
    }

    private static ConfigStore instance;

    private final Map<String, ClientRegistration> clients = new ConcurrentHashMap<String, ClientRegistration>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();
    private final Map<String, AccessToken> accessTokens = new ConcurrentHashMap<String, AccessToken>();
    private final Map<String, Scope> scopes = new ConcurrentHashMap<String, Scope>();
    private CacheLoader cacheLoader;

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

    public ClientRegistration getClientRegistration(String clientId) {
        return (clientId == null) ? null : clients.get(clientId);
    }

    public void storeClientRegistration(String clientId, ClientRegistration registration) {
        clients.put(clientId, registration);
    }

    public Token getToken(String tokenId) {
        return (tokenId == null) ? null : tokens.get(tokenId);
    }

    public void storeToken(String tokenId, Token token) {
        tokens.put(tokenId, token);
    }

    public AccessToken getAccessToken(String accessTokenId) {
        return (accessTokenId == null) ? null : accessTokens.get(accessTokenId);
    }

    public void storeAccessToken(String accessTokenId, AccessToken accessToken) {
        accessTokens.put(accessTokenId, accessToken);
    }

    /** The access token from the cache, or else from the database behind it. */
    public AccessToken getAccessTokenFromAllStores(String accessTokenId) {
        return getAccessToken(accessTokenId);
    }

    public Scope getScopeMapping(String scopeName) {
        return (scopeName == null) ? null : scopes.get(scopeName);
    }

    public void storeScopeMapping(String scopeName, Scope scope) {
        scopes.put(scopeName, scope);
    }

    public void removeScopeMapping(String scopeName) {
        scopes.remove(scopeName);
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
}
