/*
 * Looks up the seven OAuth caches by name in the Ehcache 2 Core cache manager. Every getter goes
 * through one shared lookup that fetches the manager again on each call, so no cache reference is
 * kept between calls.
 */
package com.zallador.is.oauth.cachev2;

import com.wm.app.b2b.server.cache.CacheManagerUtil;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;

/**
 * The OAuth caches of the server's Core cache manager (Ehcache 2); a cache that is not configured
 * gives null.
 */
public class ISCacheHelper implements CacheHelper {

    /**
     * Finds the manager by its generated Core name on every call; when no such manager exists, the
     * lookup stops there with null instead of dereferencing it.
     */
    private Ehcache getCache(String name) {
        CacheManager cm = CacheManagerUtil.getCacheManager(CacheManagerUtil.generateCacheManagerName("Core"));
        return (cm == null) ? null : cm.getEhcache(name);
    }

    @Override
    public Ehcache getClientRegistrationCache() {
        return getCache(CLIENTS_CACHE);
    }

    @Override
    public Ehcache getScopeCache() {
        return getCache(SCOPES_CACHE);
    }

    @Override
    public Ehcache getTokenCache() {
        return getCache(TOKENS_CACHE);
    }

    @Override
    public Ehcache getAccessTokenCache() {
        return getCache(ACCESS_TOKENS_CACHE);
    }

    @Override
    public Ehcache getRefreshTokenCache() {
        return getCache(REFRESH_TOKENS_CACHE);
    }

    @Override
    public Ehcache getAuthCodeCache() {
        return getCache(AUTH_CODES_CACHE);
    }

    @Override
    public Ehcache getPKCECache() {
        return getCache(PKCE_CACHE);
    }
}
