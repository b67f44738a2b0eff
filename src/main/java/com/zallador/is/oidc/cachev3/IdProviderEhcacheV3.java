/*
 * Keeps pending OpenID requests in the typed Ehcache 3 cache "ActiveOpenIDRequests", obtained from
 * the "Core" cache manager, keyed by a fresh UUID. saveActiveRequest stores the request's string
 * form (provider name, URI, current session id, getHttpMethod() value) and returns the key.
 * getActiveRequest rebuilds the request and then deletes the entry. Cache manager and cache are
 * resolved lazily into static fields shared by all instances.
 */
package com.zallador.is.oidc.cachev3;

import com.zallador.is.oidc.IdProviderCache;
import com.zallador.is.oidc.OpenIDRequest;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.SAGCMManager;
import com.wm.util.text.UUID;

import org.ehcache.Cache;
import org.ehcache.CacheManager;

public class IdProviderEhcacheV3 implements IdProviderCache {

	/**
	 * Both static fields stay null until getActiveRequestCache first runs; cacheMgr is only set as
	 * part of that lookup.
	 */
	private static Cache<String, String> activeRequests = null;
	private static CacheManager cacheMgr = null;

	@Override
	public String saveActiveRequest(String requestURI, String inProviderName) {
		String key = UUID.generate();
		OpenIDRequest request = new OpenIDRequest(inProviderName, requestURI,
				InvokeState.getCurrentSession().getSessionID(), getHttpMethod());
		getActiveRequestCache().put(key, request.toString());

		return key;
	}

	@Override
	public OpenIDRequest getActiveRequest(String id) {
		OpenIDRequest request = null;
		// A null result covers both an unknown key and one already consumed.
		String reqStr = getActiveRequestCache().get(id);
		if (reqStr != null) {
			request = OpenIDRequest.fromString(reqStr);
			// The entry is deleted after parsing, so the same key yields a request only on its
			// first retrieval.
			getActiveRequestCache().remove(id);
		}
		return request;
	}

	private static Cache<String, String> getActiveRequestCache() {
		if (activeRequests == null) {
			String cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
			SAGCMManager manager = SAGCMManager.getInstance();
			cacheMgr = manager.getCacheManager(cacheMgrName);
			// The cache must be registered with String keys and values, matching the types
			// requested here.
			activeRequests = cacheMgr.getCache("ActiveOpenIDRequests", String.class, String.class);
		}
		return activeRequests;
	}

}
