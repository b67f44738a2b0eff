package com.zallador.is.oauth.cachev2;

import net.sf.ehcache.Ehcache;

/**
 * Gives the caches in which the Ehcache 2 OAuth store keeps its records.
 */
public interface CacheHelper {

    /** The names of the OAuth caches of the Core cache manager. */
    String CLIENTS_CACHE = "OAuthClients";
    String SCOPES_CACHE = "OAuthScopes";
    String TOKENS_CACHE = "OAuthTokens";
    String ACCESS_TOKENS_CACHE = "OAuthAccessTokens";
    String REFRESH_TOKENS_CACHE = "OAuthRefreshTokens";
    String AUTH_CODES_CACHE = "OAuthAuthCodes";
    String PKCE_CACHE = "OAuthPKCE";

    Ehcache getClientRegistrationCache();

    Ehcache getScopeCache();

    Ehcache getTokenCache();

    Ehcache getAccessTokenCache();

    Ehcache getRefreshTokenCache();

    Ehcache getAuthCodeCache();

    Ehcache getPKCECache();
}
