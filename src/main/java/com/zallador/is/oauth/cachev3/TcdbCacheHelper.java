/*
 * Looks up the OAuth caches of the Ehcache 3 Core cache manager, which SAGCMManager holds, and
 * returns each one typed by String keys and its record class. The cache names are the same strings
 * as those in the Ehcache 2 helper's interface, so both stores address the same cache aliases.
 * Each call fetches the manager again and keeps no cache reference.
 */
package com.zallador.is.oauth.cachev3;

import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.AuthCode;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.PKCEData;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.SAGCMManager;

import org.ehcache.Cache;
import org.ehcache.CacheManager;

/**
 * The OAuth caches of the server's Core cache manager (Ehcache 3, on a TCDB store), typed by
 * their records; a cache that is not configured gives null.
 */
public class TcdbCacheHelper {

    /**
     * Cache aliases in the Core manager; each getter below pairs one of them with the record class
     * that its values must have.
     */
    public static final String CLIENTS_CACHE = "OAuthClients";
    public static final String SCOPES_CACHE = "OAuthScopes";
    public static final String TOKENS_CACHE = "OAuthTokens";
    public static final String ACCESS_TOKENS_CACHE = "OAuthAccessTokens";
    public static final String REFRESH_TOKENS_CACHE = "OAuthRefreshTokens";
    public static final String AUTH_CODES_CACHE = "OAuthAuthCodes";
    public static final String PKCE_CACHE = "OAuthPKCE";

    /**
     * Asks for the cache with String keys and the given value class. Ehcache 3 refuses, with an
     * IllegalArgumentException, a cache that was created with other key or value types, so the
     * class passed here must match that cache's configuration.
     */
    private <V> Cache<String, V> getCache(String name, Class<V> valueType) {
        CacheManager cm = SAGCMManager.getInstance().getCacheManager(CacheManagerUtil.generateCacheManagerName("Core"));
        return (cm == null) ? null : cm.getCache(name, String.class, valueType);
    }

    /**
     * Every getter follows one pattern, an alias and a record class, e.g. OAuthClients with
     * ClientRegistration.
     */
    public Cache<String, ClientRegistration> getClientRegistrationCache() {
        return getCache(CLIENTS_CACHE, ClientRegistration.class);
    }

    public Cache<String, Scope> getScopeCache() {
        return getCache(SCOPES_CACHE, Scope.class);
    }

    public Cache<String, Token> getTokenCache() {
        return getCache(TOKENS_CACHE, Token.class);
    }

    public Cache<String, AccessToken> getAccessTokenCache() {
        return getCache(ACCESS_TOKENS_CACHE, AccessToken.class);
    }

    public Cache<String, RefreshToken> getRefreshTokenCache() {
        return getCache(REFRESH_TOKENS_CACHE, RefreshToken.class);
    }

    public Cache<String, AuthCode> getAuthCodeCache() {
        return getCache(AUTH_CODES_CACHE, AuthCode.class);
    }

    public Cache<String, PKCEData> getPKCECache() {
        return getCache(PKCE_CACHE, PKCEData.class);
    }
}
