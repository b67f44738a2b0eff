/*
 * Keeps pending OpenID requests in the Ehcache 2 cache "ActiveOpenIDRequests" of the "Core" cache
 * manager, each under a freshly generated UUID key. saveActiveRequest stores the request (provider
 * name, request URI, current session id and getHttpMethod() value) as its string form and returns
 * the key. getActiveRequest parses that string back and then removes the entry. The cache handle
 * is looked up lazily and held in a static field shared by every instance.
 */
package com.zallador.is.oidc.cachev2;

import com.zallador.is.oidc.IdProviderCache;
import com.zallador.is.oidc.OpenIDRequest;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.util.text.UUID;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class IdProviderEhcacheV2 implements IdProviderCache {

    /**
     * Static so all instances share one cache handle; null until the first getActiveRequestCache
     * call fills it.
     */
    private static Ehcache activeRequests = null;

    @Override
    public String saveActiveRequest(String requestURI, String inProviderName) {
        String key = UUID.generate();
        OpenIDRequest request = new OpenIDRequest(inProviderName, requestURI,
                InvokeState.getCurrentSession().getSessionID(), getHttpMethod());
        // The value is the request's string form, so getActiveRequest must rebuild it with
        // OpenIDRequest.fromString.
        Element el = new Element(key, request.toString());
        getActiveRequestCache().put(el);

        return key;
    }

    @Override
    public OpenIDRequest getActiveRequest(String id) {
        OpenIDRequest request = null;
        Element el = getActiveRequestCache().get(id);
        if (el != null) {
            String val = (String) el.getObjectValue();
            request = OpenIDRequest.fromString(val);
            // Removing after reading means a second lookup with the same key returns null.
            getActiveRequestCache().remove(id);
        }
        return request;
    }

    private static Ehcache getActiveRequestCache() {
        // The cache manager name is derived from "Core", and the cache itself is fetched by name
        // only on first use.
        if (activeRequests == null) {
            String cmName = CacheManagerUtil.generateCacheManagerName("Core");
            CacheManager cm = CacheManagerUtil.getCacheManager(cmName);
            activeRequests = cm.getEhcache("ActiveOpenIDRequests");
        }
        return activeRequests;
    }

}
