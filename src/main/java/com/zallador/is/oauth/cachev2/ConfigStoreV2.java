/*
 * Keeps OAuth client registrations, scopes, auth codes, PKCE data and tokens in Ehcache caches
 * supplied by a CacheHelper, with a database persistor behind them. After init, the client
 * registration, scope, access token and refresh token caches carry cache writers, so the
 * putWithWriter and removeWithWriter paths also reach storage, while auth codes, PKCE data and
 * base tokens use plain cache puts. A base Token links to its access and refresh tokens by id, and
 * the remove methods follow those links. The list methods either read the caches, evicting expired
 * entries and dropping orphaned rows, or stream rows from the persistor when a system property
 * asks for it. Removing a client queues its id in clientsToBeRemoved, and a daemon thread drains
 * that queue by deleting the client's cached tokens.
 */
package com.zallador.is.oauth.cachev2;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.cache.db.CacheCallbackHandler;
import com.zallador.is.oauth.cache.db.DBOAuthPersistor;
import com.zallador.is.oauth.cachev2.db.AccessTokenCacheEventListener;
import com.zallador.is.oauth.cachev2.db.AccessTokenWriter;
import com.zallador.is.oauth.cachev2.db.ClientRegistrationWriter;
import com.zallador.is.oauth.cachev2.db.RefreshTokenWriter;
import com.zallador.is.oauth.cachev2.db.ScopeDataWriter;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.AuthCode;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.PKCEData;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.is.resources.OAuthErrorBundle;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

/**
 * Every public method reads its caches through cacheHelper, which stays null until init has run,
 * so init must be called before any other method.
 */
public class ConfigStoreV2 extends ConfigStore {

	/**
	 * Set only by the private init overload; each cache lookup in this class goes through
	 * getCacheHelper.
	 */
	private CacheHelper				cacheHelper;
	/**
	 * Queue of client ids whose cached tokens still need deleting. Copy-on-write lets
	 * removeClientRegistration add ids while the remover thread iterates and removes them without
	 * a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<String>	clientsToBeRemoved	= new CopyOnWriteArrayList<String>();
	/**
	 * The single remover thread; checkAndStartClientTokensRemoverThread replaces it only once it
	 * has finished.
	 */
	private ClientTokensRemoverThread clientTokensRemoverThread ;

	@Override
	public synchronized void init() throws Exception {
		// The public entry point always uses ISCacheHelper; the private overload takes the helper
		// as a parameter.
		init(new ISCacheHelper());
	}

	/**
	 * The steps run in a fixed order: helper, persistor, migrate, loader, writers, then cache
	 * load. If registerWriters throws, the caches are never loaded.
	 */
	private synchronized void init(CacheHelper cacheHelper) throws Exception {
		setCacheHelper(cacheHelper);
		// A persistor set before init is kept; a DBOAuthPersistor is created only when none
		// exists.
		if (getPersistor() == null) {
			DBOAuthPersistor p = new DBOAuthPersistor();

			setPersistor(p);
		}

		// Migration runs before initLoader and loadCaches, so the loader reads from storage that
		// has already been migrated.
		getPersistor().migrate();
		initLoader();
		registerWriters();
		getCacheLoader().loadCaches();

	}

	private void registerWriters() throws Exception {
		// The Core cache manager is looked up only to check that it exists; the caches themselves
		// come from cacheHelper.
		String cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
		CacheManager cm = CacheManagerUtil.getCacheManager(cacheMgrName);
		if (cm == null) {
			// the Core cache manager is not available; do not start without the cache
			String msg = new OAuthErrorBundle().getString("ISS.0010.9016");
			// The message text comes from the error bundle, and the ServiceException aborts init.
			throw new ServiceException(msg);
		}
		// register cache writers for various types of caches

		// Clients cache
		registerWriter(cacheHelper.getClientRegistrationCache(), new ClientRegistrationWriter());

		// Scope cache
		registerWriter(cacheHelper.getScopeCache(), new ScopeDataWriter());

		// Access Token cache
		registerWriter(cacheHelper.getAccessTokenCache(), new AccessTokenWriter());
		// listen to access token cache events
		cacheHelper.getAccessTokenCache().getCacheEventNotificationService()
				.registerListener(new AccessTokenCacheEventListener());

		// Refresh Token cache
		registerWriter(cacheHelper.getRefreshTokenCache(), new RefreshTokenWriter());
	}

	/**
	 * Attaches the writer that putWithWriter and removeWithWriter calls on this cache invoke.
	 */
	private void registerWriter(Ehcache cache, CacheWriter writer) {
		cache.registerCacheWriter(writer);
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#getClientRegistration(java.lang.String)
	 */
	@Override
	public ClientRegistration getClientRegistration(String clientId) {
		// Returns null when the key is absent or the entry has expired.
		Ehcache cache = getCacheHelper().getClientRegistrationCache();
		Element element = cache.get(clientId);

		ClientRegistration client = null;
		if (element != null) {
			client = (ClientRegistration) element.getObjectValue();
		}
		return client;
	}

	/**
	 * Writes through the cache writer and keeps the cache in step with the outcome. A failed write
	 * never returns false: it rethrows the CacheException after the rollback, so callers see
	 * either true or an exception.
	 */
	private boolean putWithWriter(Ehcache cache, String key, Element element) {
		boolean success = false;
		// The previous element is captured before the write so that a failed write can restore it.
		Element prevElement = cache.get(key);
		try {
			cache.putWithWriter(element);
			success = true;
		} catch (CacheException ce) {
			// Rollback: the old value is put back if there was one; otherwise the new key is
			// removed, so the cache does not keep a value the writer failed to store.
			if (prevElement != null) {
				cache.put(prevElement);
			} else {
				cache.remove(key);
			}
			throw ce;
		}

		return success;
	}

	private boolean removeWithWriter(Ehcache cache, String key) {
		boolean success = false;
		// The writer is called only when the key is in the cache. An absent or expired key returns
		// false and does no writer work.
		Element element = cache.get(key);
		if (element != null) {
			try {
				cache.removeWithWriter(key);
				success = true;
			} catch (CacheException ce) {
				// If the writer fails, the removed element is put back and the exception
				// propagates.
				cache.put(element);
				throw ce;
			}
		}
		return success;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#storeClientRegistration(java.lang.String, com.zallador.is.oauth.config.ClientRegistration)
	 */
	@Override
	public void storeClientRegistration(String clientId, ClientRegistration clientRegData) {
		Ehcache cache = getCacheHelper().getClientRegistrationCache();
		Element element = new Element(clientId, clientRegData);
		// setUpdate(true) is reached only after the writer has succeeded.
		if (putWithWriter(cache, clientId, element))
			clientRegData.setUpdate(true);
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#removeClientRegistration(java.lang.String)
	 */
	@Override
	public void removeClientRegistration(String clientId) throws Exception{
		// The registration is removed through the writer before the id is queued. The client's
		// tokens are removed from the caches later, on the remover thread, not before this method
		// returns.
		removeWithWriter(getCacheHelper().getClientRegistrationCache(), clientId);
		clientsToBeRemoved.add(clientId);
		// remove the client's tokens in a background thread
		checkAndStartClientTokensRemoverThread();
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#listClientRegistrations()
	 */
	@Override
	public IData[] listClientRegistrations() {
		// An empty cache gives an empty array rather than null.
		List<IData> clients = null;
		Ehcache cache = getCacheHelper().getClientRegistrationCache();
		List<String> keys = getCacheKeys(cache);
		if (!keys.isEmpty()) {
			clients = new ArrayList<IData>(keys.size());
			for (String key : keys) {
				Element element = cache.get(key);
				IDataMap map = new IDataMap();
				ClientRegistration reg = (ClientRegistration) element.getObjectValue();
				reg.getAsMap(map);
				clients.add(map.getIData());
			}
		}

		if (clients != null) {
			IData[] clientsArray = new IData[clients.size()];
			return clients.toArray(clientsArray);
		} else
			return new IData[0];
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#getClientRegUsingClientName(java.lang.String, java.lang.String)
	 */
	@Override
	public ClientRegistration getClientRegUsingClientName(String clientName, String version) {
		Ehcache cache = getCacheHelper().getClientRegistrationCache();
		List<String> keys = getCacheKeys(cache);
		if (keys.size() > 0) {
			for (String key : keys) {
				Element element = cache.get(key);
				ClientRegistration reg = (ClientRegistration) element.getObjectValue();
				// Name and version both match case-insensitively, and the first match in key order
				// is returned.
				if (reg.getName().equalsIgnoreCase(clientName) && reg.getVersion().equalsIgnoreCase(version))
					return reg;
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#getAuthCode(java.lang.String)
	 */
	@Override
	public AuthCode getAuthCode(String authCodeId) {
		Ehcache cache = getCacheHelper().getAuthCodeCache();
		Element element = cache.get(authCodeId);
		AuthCode config = null;
		if (element != null) {
			config = (AuthCode) element.getObjectValue();
		}
		return config;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#storeAuthCode(java.lang.String, com.zallador.is.oauth.config.AuthCode)
	 */
	@Override
	public void storeAuthCode(String authCodeId, AuthCode authCodeInfo) {
		Ehcache cache = getCacheHelper().getAuthCodeCache();
		Element element = new Element(authCodeId, authCodeInfo);
		// Ehcache time-to-live is in seconds. PKCE entries use the same global auth code lifetime.
		element.setTimeToLive(OAuthUtil.getGlobalAuthCodeLifetime());
		cache.put(element);
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#removeAuthCode(java.lang.String)
	 */
	@Override
	public void removeAuthCode(String authCodeId) {
		Ehcache cache = getCacheHelper().getAuthCodeCache();
		cache.remove(authCodeId);
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#getPKCEData(java.lang.String)
	 */
	@Override
	public PKCEData getPKCEData(String client_id) {
		Ehcache cache = getCacheHelper().getPKCECache();
		// makePKCEKey derives the key, so get, store and remove for the same client id reach the
		// same entry.
		String key = PKCEData.makePKCEKey(client_id);
		Element element = cache.get(key);
		PKCEData data = null;
		if (element != null) {
			data = (PKCEData) element.getObjectValue();
		}
		return data;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#storePKCEData(java.lang.String, com.zallador.is.oauth.config.PKCEData)
	 */
	@Override
	public void storePKCEData(String client_id, PKCEData pkceData) {
		Ehcache cache = getCacheHelper().getPKCECache();
		String key = PKCEData.makePKCEKey(client_id);
		Element element = new Element(key, pkceData);
		element.setTimeToLive(OAuthUtil.getGlobalAuthCodeLifetime());
		cache.put(element);
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#removePKCEData(java.lang.String)
	 */
	@Override
	public void removePKCEData(String client_id) {
		Ehcache cache = getCacheHelper().getPKCECache();
		String key = PKCEData.makePKCEKey(client_id);
		cache.remove(key);
	}

	@Override
	public void removeAllTokensForAuthCode(String authCode) throws Exception{
		// A null or empty auth code returns at once, so tokens that carry no auth code are never
		// matched.
		if (Strings.isEmpty(authCode))
			return;
		Ehcache cache = getCacheHelper().getTokenCache();
		List<String> keys = getCacheKeys(cache);
		if (!keys.isEmpty()) {
			for (String key : keys) {
				Element element = cache.get(key);
				Token token = (Token) element.getObjectValue();
				// removeToken is called for each matching token, and it also removes that token's
				// linked refresh and access tokens.
				if (authCode.equals(token.getAuthCode())) {
					removeToken(token.getTokenId());
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#getToken(java.lang.String)
	 */
	@Override
	public Token getToken(String tokenId) {
		Ehcache cache = getCacheHelper().getTokenCache();
		Element element = cache.get(tokenId);
		Token config = null;
		if (element != null) {
			config = (Token) element.getObjectValue();
		}
		return config;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#storeToken(java.lang.String, com.zallador.is.oauth.config.Token)
	 */
	@Override
	public void storeToken(String tokenId, Token tokenInfo) {
		Ehcache cache = getCacheHelper().getTokenCache();
		Element element = new Element(tokenId, tokenInfo);
		// A negative cache expire time skips setTimeToLive, so the cache's own default expiry
		// applies.
		if (tokenInfo.getCacheExpireTime() >= 0)
			element.setTimeToLive(tokenInfo.getCacheExpireTime());
		cache.put(element);
	}


	@Override
	public void removeToken(String tokenId)  throws Exception{
		Ehcache cache = getCacheHelper().getTokenCache();
		// When the token is cached, its refresh token and access token are first removed through
		// their writers, then the persistor deletes the token object.
		Token token = getToken(tokenId);
		if (token != null) {
			// since we get token, let us remove associated RT and AT
			removeRefreshToken(token.getRefreshTokenId());
			removeAccessToken(token.getAccessTokenId());
			
			// finally remove token.
			getPersistor().deleteToken(token);
		}else {
			// When the token is not cached, the persistor deletes the row by id alone.
			getPersistor().deleteTokenUsingId().apply(tokenId);
		}
		// The token cache entry is removed last, on both paths.
		cache.remove(tokenId);
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#getAccessToken(java.lang.String)
	 */
	@Override
	public AccessToken getAccessToken(String accessTokenId) {
		Ehcache cache = getCacheHelper().getAccessTokenCache();
		Element element = cache.get(accessTokenId);
		AccessToken config = null;
		if (element != null) {
			config = (AccessToken) element.getObjectValue();
		}
		return config;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#storeAccessToken(java.lang.String, com.zallador.is.oauth.config.AccessToken)
	 */
	@Override
	public void storeAccessToken(String accessTokenId, AccessToken accessTokenInfo) {
		// The base token is read from the token cache and attached to the access token. Store the
		// base token before its access token, because its cache expire time is updated here.
		Token token = getToken(accessTokenInfo.getTokenId());
		accessTokenInfo.setBaseToken(token);
		Ehcache cache = getCacheHelper().getAccessTokenCache();
		Element element = new Element(accessTokenId, accessTokenInfo);
		int ttl = getAccessTokenTTL(accessTokenInfo);
		// A non-negative TTL is applied to both entries. For example, a TTL of 3600 makes the
		// access token expire after 3600 seconds and sets the token's cache expire time to 3600 as
		// well.
		if (ttl >= 0) {
			element.setTimeToLive(ttl);
			// give the base token the same cache expire time as the access token
			token.setCacheExpireTime(ttl);
		}
		// putWithWriter sends the access token to the registered AccessTokenWriter and rolls the
		// cache back if the writer fails.
		if (putWithWriter(cache, accessTokenId, element))
			accessTokenInfo.setUpdate(true);
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#putAccessTokenToCache(java.lang.String, com.zallador.is.oauth.config.AccessToken)
	 */
	@Override
	public void putAccessTokenToCache(String accessTokenId, AccessToken accessTokenInfo) {
		// A plain put: it bypasses the writer and does not attach the base token, so only the
		// cache changes.
		Ehcache cache = getCacheHelper().getAccessTokenCache();
		Element element = new Element(accessTokenId, accessTokenInfo);
		int ttl = getAccessTokenTTL(accessTokenInfo);
		if (ttl >= 0)
			element.setTimeToLive(ttl);
		cache.put(element);
	}
	
	
	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#isScopeInUse(java.lang.String)
	 */
	@Override
	public boolean isScopeInUse(String scopeName) {
		// Scans every client registration and does an exact, case-sensitive comparison against
		// each registration's scopes.
		Ehcache cache = getCacheHelper().getClientRegistrationCache();
		List<String> keys = getCacheKeys(cache);
		if (keys.isEmpty())
			return false;
		for (String key : keys) {
			Element element = cache.get(key);
			ClientRegistration reg = (ClientRegistration) element.getObjectValue();
			String scopes[] = reg.getScopes();
			if (scopes != null) {
				for (String scope : scopes) {
					if (scopeName.equals(scope))
						return true;
				}
			}
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#removeAccessToken(java.lang.String)
	 */
	@Override
	public void removeAccessToken(String accessTokenId) {
		Ehcache cache = getCacheHelper().getAccessTokenCache();
		removeWithWriter(cache, accessTokenId);
	}

	
	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#removeAccessToken(com.zallador.is.oauth.config.AccessToken, boolean)
	 */
	@Override
	public void removeAccessToken(AccessToken accessToken, boolean isCalledFromWriter) throws Exception{
		if (accessToken == null)
			return;

		// Outside the writer path, removal goes through the cache writer by id and returns at
		// once.
		if (!isCalledFromWriter) {
			removeAccessToken(accessToken.getAccessTokenId());
			return;
		}
		// On the writer path only the persistor is called. The cache entry is already being
		// removed by the caller.
		Token token = accessToken.getBaseToken();
		boolean deleteToken = false;
		// The base token is deleted too only when it has no refresh token and this access token is
		// its current one and has not been replaced. For example, token T with access id A1 and no
		// refresh id: removing A1 deletes T, while removing an older replaced A0 deletes only A0.
		if (token != null && !accessToken.isReplaced() && Strings.isEmpty(token.getRefreshTokenId())
				&& accessToken.getAccessTokenId().equals(token.getAccessTokenId())) {
			// the token has no refresh token and this is its current access token,
			// so the token is deleted as well
			deleteToken = true;
		}

		getPersistor().deleteAccessToken(accessToken, deleteToken);

		if (!isCalledFromWriter && token != null) {
			Ehcache cache = getCacheHelper().getTokenCache();
			cache.remove(token.getTokenId());
		}
	}

	/**
	 * Clears the cached base token where that is allowed, then deletes the access token row
	 * through the persistor.
	 */
	@Override
	public boolean removeAccessTokenUsingId(String accessTokenId) throws Exception {
		// remove associated token if it has no associated refresh token
		Ehcache accessTokCache = getCacheHelper().getAccessTokenCache();

		// Any failure in the cache lookups is logged at trace level and ignored, so the persistor
		// delete below still runs.
		try {
			Element element = accessTokCache.get(accessTokenId);
			if (element != null && element.getObjectValue() != null
					&& element.getObjectValue() instanceof AccessToken) {
				AccessToken accessToken = (AccessToken) element.getObjectValue();
				if (accessToken != null && accessToken.getTokenId() != null) {
					Ehcache tokenCache = getCacheHelper().getTokenCache();
					Element element2 = tokenCache.get(accessToken.getTokenId());
					if (element2 != null && element2.getObjectValue() != null
							&& element2.getObjectValue() instanceof Token) {
						

						Token token = (Token) element2.getObjectValue();
						// A token without a refresh token is dropped from the token cache.
						// Otherwise the cached Token object is kept, and its access token id is
						// cleared in place without a new put.
						if (Strings.isEmpty(token.getRefreshTokenId())) {
							// there is no refresh token associated and hence
							// safe to remove token from cache.

							tokenCache.remove(token.getTokenId());
							JournalLogger.logDebugPlus(9999, 10, "Removed token " + token.getTokenId() + " associated with access token "+accessTokenId+" because it does not have any refresh token.");
						}else {
							// the token still has a refresh token; only clear its access token id
							token.setAccessTokenId(null);
							JournalLogger.logDebugPlus(9999, 10, "Not removing token " + token.getTokenId() + " associated with access token "+accessTokenId+" because it has refresh token "+token.getRefreshTokenId());
						}
					}
				}
			}
		} catch (Exception e) {
			// ignore this error. let us ensure that the access token is deleted
			logExceptionAtTraceLevel(e);
		}
		// The result of the persistor's delete function is cast to boolean and returned.
		return (boolean) getPersistor().deleteAccessTokenUsingId().apply(accessTokenId);
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#removeRefreshToken(com.zallador.is.oauth.config.RefreshToken)
	 */
	@Override
	public void removeRefreshToken(RefreshToken refreshToken) throws Exception{
		if (refreshToken == null)
			return;

		// getTokenId of the refresh token is used as the key for the later getToken lookup. The
		// persistor delete runs on the caller's thread.
		final String refreshTokenId = (String) refreshToken.getTokenId();

		getPersistor().deleteRefreshToken(refreshToken);
		
		
		// update token refreshTokenId
		new Thread(new Runnable() {
			@Override
			public void run() {
				// update token refreshTokenId
				Token token = getToken(refreshTokenId);
				// This lookup and the store of the cleared token run on new threads that nobody
				// waits for. Right after the method returns, the cached token may still carry its
				// refresh id.
				if (token != null && token.getRefreshTokenId() != null) {
					// clear the refresh token id
					token.setRefreshTokenId(null);
					new Thread(new Runnable() {
						@Override
						public void run() {
							storeToken(token.getTokenId(), token);
						}
					}).start();
				}
			}
		}).start();
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#getRefreshToken(java.lang.String)
	 */
	@Override
	public RefreshToken getRefreshToken(String refreshTokenId) {
		Ehcache cache = getCacheHelper().getRefreshTokenCache();
		Element element = cache.get(refreshTokenId);
		RefreshToken config = null;
		if (element != null) {
			config = (RefreshToken) element.getObjectValue();
		}
		return config;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#storeRefreshToken(java.lang.String, com.zallador.is.oauth.config.RefreshToken)
	 */
	@Override
	public void storeRefreshToken(String refreshTokenId, RefreshToken refreshTokenInfo) {
		Ehcache cache = getCacheHelper().getRefreshTokenCache();
		Element element = new Element(refreshTokenId, refreshTokenInfo);
		// A negative cache expire time leaves the cache default TTL, as storeToken does.
		if (refreshTokenInfo.getCacheExpireTime() >= 0)
			element.setTimeToLive(refreshTokenInfo.getCacheExpireTime());
		// The refresh token is written through RefreshTokenWriter; setUpdate(true) follows only a
		// successful write.
		if (putWithWriter(cache, refreshTokenId, element))
			refreshTokenInfo.setUpdate(true);
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#removeRefreshToken(java.lang.String)
	 */
	@Override
	public void removeRefreshToken(String refreshTokenId) {
		Ehcache cache = getCacheHelper().getRefreshTokenCache();
		removeWithWriter(cache, refreshTokenId);
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#storeScopeMapping(java.lang.String, com.zallador.is.oauth.config.Scope)
	 */
	@Override
	public void storeScopeMapping(String scopeName, Scope scope) {
		Ehcache cache = getCacheHelper().getScopeCache();
		Element element = new Element(scopeName, scope);
		// The scope is written through ScopeDataWriter; if that fails, the previous scope is
		// restored in the cache.
		if (putWithWriter(cache, scopeName, element))
			scope.setUpdate(true);
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#getScopeMapping(java.lang.String)
	 */
	@Override
	public Scope getScopeMapping(String scopeName) {
		Ehcache cache = getCacheHelper().getScopeCache();
		Scope scope = null;
		// A missing scope cache gives null instead of an exception.
		if (cache != null) {
			Element element = cache.get(scopeName);
			if (element != null) {
				scope = (Scope) element.getObjectValue();
			}
		}
		return scope;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#removeScopeMapping(java.lang.String)
	 */
	@Override
	public void removeScopeMapping(String scopeName) {
		Ehcache cache = getCacheHelper().getScopeCache();
		removeWithWriter(cache, scopeName);
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#listScopeMappings()
	 */
	@Override
	public List<Scope> listScopeMappings() {
		// When there are no scopes this returns null, not an empty list, so callers must check for
		// null.
		List<Scope> scopes = null;
		Ehcache cache = getCacheHelper().getScopeCache();
		List<String> keys = getCacheKeys(cache);
		if (keys.size() > 0) {
			scopes = new ArrayList<Scope>(keys.size());
			for (String key : keys) {
				Element element = cache.get(key);
				scopes.add((Scope) element.getObjectValue());
			}
		}
		return scopes;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#removeAllScopeMappings()
	 */
	@Override
	public void removeAllScopeMappings() {
		Ehcache cache = getCacheHelper().getScopeCache();
		List<String> keys = getCacheKeys(cache);
		if (keys.size() > 0) {
			for (String key : keys) {
				Element element = cache.get(key);
				// Each scope is removed through removeScopeMapping, so the writer sees one delete
				// per key.
				removeScopeMapping((String) element.getObjectKey());
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#removeAllTokens()
	 */
	@Override
	public void removeAllTokens() throws Exception{
		// Storage is cleared first, so the cache removeAll calls below skip the writers and only
		// empty memory.
		getPersistor().deleteAllTokens();
		getCacheHelper().getRefreshTokenCache().removeAll();
		getCacheHelper().getAccessTokenCache().removeAll();
		getCacheHelper().getTokenCache().removeAll();
	}

	
	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#listTokens(java.lang.String)
	 */
	@Override
	public IData[] listTokens(String clientId) {
		// A null or empty client id lists tokens for all clients.
		boolean filterByClient = !Strings.isEmpty(clientId);

		List<IData> tokens = null;
		List<String> tokensToCleanup = new ArrayList<String>();
		// Integer.getInteger falls back to 10000 when the system property is unset or is not a
		// number.
		int listTokensLimit = Integer.getInteger("watt.server.oauth.listtokens.maxRows", 10000);
		// Boolean.getBoolean is true only when the system property is the string "true", so by
		// default listing reads from the caches.
		boolean listFromDB = Boolean.getBoolean("watt.server.oauth.listtokens.fromDB");
		if (listFromDB) {
			ArrayList<IData> dbtokens = null;
			try {
				dbtokens = listTokensFromPersistor(listTokensLimit, clientId);
			} catch (Exception e) {
				logExceptionAtTraceLevel(e);
			}

			// The database path returns an empty array when a load error or an empty result leaves
			// no rows.
			if (dbtokens != null && dbtokens.size() > 0) {

				IData tokensArray[] = new IData[dbtokens.size()];
				return dbtokens.toArray(tokensArray);
			} else
				return new IData[0];
		} else {

			Ehcache tokenCache = getCacheHelper().getTokenCache();

			// Eviction is on by default; expired entries are purged before the keys are read, so
			// they are not listed.
			boolean evictExpired = Config.getBooleanProperty(true, "watt.server.oauth.listtokens.evictExpired");
			int tokenCount = 0;
			if (evictExpired) {
				// remove any access and refresh tokens expired
				Ehcache accessTokenCache = getCacheHelper().getAccessTokenCache();
				accessTokenCache.evictExpiredElements();

				Ehcache refreshTokenCache = getCacheHelper().getRefreshTokenCache();
				refreshTokenCache.evictExpiredElements();

				tokenCache.evictExpiredElements();
			}

			
			ClientRegistration clientReg = null;
			List<String> keys = getCacheKeys(tokenCache);
			if (keys.size() > 0) {
				tokens = new ArrayList<IData>(keys.size());
			}
			
			for (String key : keys) {
				Element element = tokenCache.get(key);
				if (element == null)
					continue;
				IDataMap map = new IDataMap();
				Token token = (Token) element.getObjectValue();
				if (token != null) {
					// When filtering, tokens of other clients are skipped before anything is added
					// to the map.
					if (filterByClient) {
						if (!clientId.equals(token.getClientId()))
							continue;
					}
					token.getAsMap(map);
				}

				// Refresh and access token fields are merged into the token's map. When a linked
				// token is missing, its id key is removed so the row does not point at a token
				// that no longer exists.
				RefreshToken refreshToken = getRefreshToken(token.getRefreshTokenId());
				if (refreshToken != null)
					refreshToken.getAsMap(map);
				else {
					// remove these values so that we don't contain invalid token id
					map.remove("refresh_token_id");
				}

				AccessToken accessToken = getAccessToken(token.getAccessTokenId());
				if (accessToken != null)
					accessToken.getAsMap(map);
				else {
					// remove these values so that we don't contain invalid token id
					map.remove("access_token_id");
				}

				// get client info
				clientReg = getClientRegistration(token.getClientId());
				// Tokens whose client no longer exists are queued for cleanup and not listed.
				// Tokens with neither an access token nor a refresh token are skipped but stay in
				// the cache.
				if (clientReg == null) {
					// client is deleted and hence cleanup the record
					tokensToCleanup.add(key);
					continue;
				} else {
					// do not list tokens without any access / refresh token
					if (accessToken == null && refreshToken == null)
						continue;
				}

				map.put("client_name", clientReg.getName());
				map.put("client_version", clientReg.getVersion());

				// The limit check uses post-increment and runs after the add. With the default
				// 10000, the loop breaks right after the 10002nd row is added.
				tokens.add(map.getIData());

				// stop once the list limit is exceeded
				if (tokenCount++ > listTokensLimit) {
					break;
				}

				for (String key1 : tokensToCleanup) {
					tokenCache.remove(key1);
				}

			}

			// The cache path returns null when the token cache had no keys, unlike the database
			// path, which returns an empty array.
			if (tokens != null) {
				IData array[] = new IData[tokens.size()];
				return tokens.toArray(array);
			} else {
				return null;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#listAccessTokens(java.lang.String)
	 */
	@Override
	public IData[] listAccessTokens(String clientId) {
		List<IData> tokens = null;
		List<String> tokensToCleanup = new ArrayList<String>();
		boolean filterByClient = !Strings.isEmpty(clientId);
		// Defaults to 1000 rows; this value is passed to the persistor loader on the database
		// path.
		int maxrows = Integer.getInteger("watt.server.oauth.listaccesstokens.maxRows", 1000);
		boolean listFromDB = Boolean.getBoolean("watt.server.oauth.listaccesstokens.fromDB");
		if (listFromDB) {
			ArrayList<IData> accessTokens = null;
			try {
				accessTokens = listAccessTokensFromPersistor(maxrows, clientId);
			} catch (Exception e) {
				logExceptionAtTraceLevel(e);
			}

			if (accessTokens != null && accessTokens.size() > 0) {

				IData tokensArray[] = new IData[accessTokens.size()];
				return accessTokens.toArray(tokensArray);
			} else
				return new IData[0];
		} else {
			Ehcache cache = getCacheHelper().getAccessTokenCache();
			// Expired access tokens are evicted first, so the key snapshot holds only live
			// entries.
			cache.evictExpiredElements();
			List<String> keys = getCacheKeys(cache);
			Token token = null;

			ClientRegistration clientReg = null;

			if (!keys.isEmpty()) {
				tokens = new ArrayList<IData>(keys.size());
				for (String key : keys) {
					Element element = cache.get(key);
					if (element == null)
						continue;
					IDataMap map = new IDataMap();
					AccessToken accessToken = (AccessToken) element.getObjectValue();

					// get token
					token = (Token) getToken(accessToken.getTokenId());
					// An access token whose base token is gone is removed from the cache after the
					// loop ends; iteration runs over a key list, so the removals do not disturb
					// it.
					if (token == null) {
						// remove this entry as it is likely to be orphaned
						tokensToCleanup.add(key);
						continue;
					} else {
						if (filterByClient) {
							if (!clientId.equals(token.getClientId()))
								continue;
						}

					}
					// get client info
					clientReg = getClientRegistration(token.getClientId());
					// Rows whose client registration is gone are skipped without cleanup.
					if (clientReg == null)
						continue;
					accessToken.getAsMap(map);

					map.put("client_name", clientReg.getName());
					map.put("client_version", clientReg.getVersion());

					tokens.add(map.getIData());
				}

				for (String key : tokensToCleanup) {
					cache.remove(key);
				}
			}
			// Returns null when the cache held no keys.
			if (tokens != null) {
				IData clientsArray[] = new IData[tokens.size()];
				return tokens.toArray(clientsArray);
			} else
				return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.oauth.ConfigStore#listRefreshTokens(java.lang.String)
	 */
	@Override
	public IData[] listRefreshTokens(String clientId) {
		List<IData> tokens = null;
		List<String> tokensToCleanup = new ArrayList<String>();
		boolean filterByClient = !Strings.isEmpty(clientId);
		int maxrows = Integer.getInteger("watt.server.oauth.listrefreshtokens.maxRows", 1000);
		boolean listFromDB = Boolean.getBoolean("watt.server.oauth.listrefreshtokens.fromDB");
		if (listFromDB) {
			ArrayList<IData> refreshTokens = null;
			try {
				refreshTokens = listRefreshTokensFromPersistor(maxrows, clientId);
			} catch (Exception e) {
				logExceptionAtTraceLevel(e);
			}

			// Unlike the other database-backed lists, this one returns null rather than an empty
			// array when there are no rows.
			if (refreshTokens != null && refreshTokens.size() > 0) {

				IData tokensArray[] = new IData[refreshTokens.size()];
				return refreshTokens.toArray(tokensArray);
			} else
				return null;
		} else {

			Ehcache cache = getCacheHelper().getRefreshTokenCache();
			// Expired refresh tokens are evicted before the keys are read.
			cache.evictExpiredElements();
			List<String> keys = getCacheKeys(cache);
			Token token = null;

			ClientRegistration clientReg = null;

			if (!keys.isEmpty()) {
				tokens = new ArrayList<IData>(keys.size());
				for (String key : keys) {
					Element element = cache.get(key);
					IDataMap map = new IDataMap();
					RefreshToken refreshToken = (RefreshToken) element.getObjectValue();
					// get token
					token = (Token) getToken(refreshToken.getTokenId());
					// A refresh token without a base token is queued and removed from the cache
					// once the loop ends.
					if (token == null) {
						// remove this entry
						tokensToCleanup.add(key);
						continue;
					} else {
						if (filterByClient) {
							if (!clientId.equals(token.getClientId()))
								continue;
						}

					}
					// get client info
					clientReg = getClientRegistration(token.getClientId());
					if (clientReg == null)
						continue;

					refreshToken.getAsMap(map);

					map.put("client_name", clientReg.getName());
					map.put("client_version", clientReg.getVersion());
					tokens.add(map.getIData());
				}

				for (String key : tokensToCleanup) {
					cache.remove(key);
				}
			}

			if (tokens != null) {
				IData clientsArray[] = new IData[tokens.size()];
				return tokens.toArray(clientsArray);
			} else
				return null;
		}
	}

	/**
	 * Streams refresh tokens from the persistor through a callback and builds the same row format
	 * as the cache path.
	 */
	private ArrayList<IData> listRefreshTokensFromPersistor(final int maxrows, final String clientId)
			throws Exception {
		final ArrayList<IData> refreshTokens = new ArrayList<IData>();

		final boolean filterByClient = Strings.isEmpty(clientId) ? false : true;

		getPersistor().loadRefreshToken(new CacheCallbackHandler<RefreshToken>() {
			@Override
			public void process(RefreshToken refreshToken) {
				Token token = null;

				// Rows are still streamed after the cap, but none are added. The check runs before
				// an add, so up to maxrows + 1 rows are kept; with 1000, that is 1001.
				if (refreshTokens.size() > maxrows) {
					return;
				}

				try {
					// The base token comes from the persistor's lazy loader. A loader failure is
					// logged at trace level and the row is skipped.
					token = (Token) getPersistor().getLazyTokenLoader().apply(refreshToken.getTokenId());
				} catch (Exception e) {
					logExceptionAtTraceLevel(e);
				}
				if (token == null)
					return;
				if (filterByClient) {
					if (!clientId.equals(token.getClientId()))
						return;
				}
				IDataMap map = new IDataMap();
				ClientRegistration clientReg = getClientRegistration(token.getClientId());
				// The client registration is still read from the cache, so rows for unknown
				// clients are dropped.
				if (clientReg == null)
					return;

				refreshToken.getAsMap(map);

				map.put("client_name", clientReg.getName());
				map.put("client_version", clientReg.getVersion());
				refreshTokens.add(map.getIData());
			}
		});

		return refreshTokens;
	}

	/**
	 * Same callback scheme as listRefreshTokensFromPersistor, applied to access tokens.
	 */
	private ArrayList<IData> listAccessTokensFromPersistor(final int maxrows, final String clientId)
			throws Exception {

		final ArrayList<IData> accessTokens = new ArrayList<IData>();

		final boolean filterByClient = Strings.isEmpty(clientId) ? false : true;

		getPersistor().loadAccessToken(new CacheCallbackHandler<AccessToken>() {

			@Override
			public void process(AccessToken accessToken) {
				Token token = null;

				// Same maxrows + 1 cap as the refresh token variant.
				if (accessTokens.size() > maxrows) {
					return;
				}

				try {
					token = (Token) getPersistor().getLazyTokenLoader().apply(accessToken.getTokenId());
				} catch (Exception e) {
					logExceptionAtTraceLevel(e);
				}
				if (token == null)
					return;
				if (filterByClient) {
					if (!clientId.equals(token.getClientId()))
						return;
				}

				IDataMap map = new IDataMap();
				ClientRegistration clientReg = getClientRegistration(token.getClientId());
				if (clientReg == null)
					return;
				accessToken.getAsMap(map);
				map.put("client_name", clientReg.getName());
				map.put("client_version", clientReg.getVersion());

				accessTokens.add(map.getIData());

			}
		});

		return accessTokens;
	}

	/**
	 * Streams base tokens from the persistor and enriches each one with its refresh and access
	 * tokens, fetched through the lazy loaders.
	 */
	private ArrayList<IData> listTokensFromPersistor(final int maxrows, final String clientId) throws Exception {

		final ArrayList<IData> tokens = new ArrayList<IData>();
		final boolean filterByClient = Strings.isEmpty(clientId) ? false : true;

		getPersistor().loadTokens(new CacheCallbackHandler<Token>() {
			@Override
			public void process(Token token) {
				// The same cap applies: with maxrows 10000, up to 10001 rows are collected.
				if (tokens.size() > maxrows) {
					return;
				}
				if (filterByClient) {
					if (!clientId.equals(token.getClientId()))
						return;
				}
				IDataMap map = new IDataMap();
				token.getAsMap(map);

				RefreshToken refreshToken = null;
				try {
					// Each linked token is loaded only when its id is set. A failed load leaves
					// that part out and drops its id key from the map.
					if (token.getRefreshTokenId() != null)
						refreshToken = (RefreshToken) getPersistor().getLazyRefreshTokenLoader()
								.apply(token.getRefreshTokenId());
				} catch (Exception e) {
					logExceptionAtTraceLevel(e);
				}
				if (refreshToken != null)
					refreshToken.getAsMap(map);
				else {
					// remove these values so that we don't contain invalid token id
					map.remove("refresh_token_id");
				}

				AccessToken accessToken = null;
				try {
					if (token.getAccessTokenId() != null)
						accessToken = (AccessToken) getPersistor().getLazyAccessTokenLoader()
								.apply(token.getAccessTokenId());
				} catch (Exception e) {
					logExceptionAtTraceLevel(e);
				}
				if (accessToken != null)
					accessToken.getAsMap(map);
				else {
					// remove these values so that we don't contain invalid token id
					map.remove("access_token_id");
				}

				// Tokens whose client is no longer registered are left out of the result.
				ClientRegistration clientReg = getClientRegistration(token.getClientId());
				if (clientReg == null)
					return;
				map.put("client_name", clientReg.getName());
				map.put("client_version", clientReg.getVersion());

				tokens.add(map.getIData());

			}
		});

		return tokens;
	}

	private void setCacheHelper(CacheHelper cacheHelper) {
		this.cacheHelper = cacheHelper;
	}

	public CacheHelper getCacheHelper() {
		return cacheHelper;
	}
	
	/**
	 * The persistor removes up to maxRows expired access tokens. The count it returns may be null,
	 * in which case the log shows 0 and null is returned.
	 */
	@Override
	public Long removeExpiredAccessTokens(int maxRows) throws Exception {
		JournalLogger.log(9999, 10, 5, "Removing expired OAuth access tokens from the secondary storage using persistor.");
		Long removedTokensCount = (Long) getPersistor().expiredAccessTokensRemover().apply(maxRows);
		
		JournalLogger.log(9999, 10, 5, "OAuth persistor removed " + (removedTokensCount != null ? removedTokensCount.toString() : "0") + " access tokens from the secondary storage.");
		
		// evict expired entries from the token caches explicitly
		Ehcache cache = cacheHelper.getAccessTokenCache();
		// Eviction of the three token caches depends only on the access token cache existing; the
		// token and refresh caches are each null-checked as well.
		if (cache != null) {
			JournalLogger.log(9999, 10, 5, "Evicting expired OAuth access tokens from cache.");
			cache.evictExpiredElements();
			
			Ehcache tokenCache = getCacheHelper().getTokenCache();
			if(tokenCache != null){
				tokenCache.evictExpiredElements();
			}
			
			Ehcache refreshTokenCache = getCacheHelper().getRefreshTokenCache();
			if(refreshTokenCache != null){
				refreshTokenCache.evictExpiredElements();
			}
		}
		return removedTokensCount;
	}
	
	/**
	 * A null cache gives an empty list, so callers' loops see no keys.
	 */
	private List<String> getCacheKeys(Ehcache inCache){
		List<String> keys = inCache == null ? new ArrayList<String>() : inCache.getKeys();
		return keys;
	}
	
	/**
	 * The level check comes first, so Server.getErrorText is not built when trace logging is off.
	 */
	private void logExceptionAtTraceLevel(Exception e) {
		if (JournalLogger.isLogEnabled(10, 9)) {
			JournalLogger.logDebugPlus(5, 9999, 10, "Unexpected OAuth exception : \n" + Server.getErrorText(e));
		}
	}
	
	public void checkAndStartClientTokensRemoverThread() {
		// A thread that is still running picks up newly queued ids in its outer while loop, so no
		// second thread is started.
		if (clientTokensRemoverThread != null && clientTokensRemoverThread.isAlive())
			return;
		
		clientTokensRemoverThread = new ClientTokensRemoverThread();
		// As a daemon, the thread does not keep the JVM alive.
		clientTokensRemoverThread.setDaemon(true);
		clientTokensRemoverThread.setName("OAuth Client Tokens remover Thread");
		clientTokensRemoverThread.start();
		
	}
	
	/**
	 * Drains clientsToBeRemoved until it is empty and then exits, which lets the next
	 * removeClientRegistration start a fresh thread.
	 */
	class ClientTokensRemoverThread extends Thread {
		
		@Override
		public void run() {
			JournalLogger.logDebugPlus(4, 9999, 10, "OAuth Client tokens remover thread started.");
			// The copy-on-write iterator works on a snapshot, so ids added during a pass are
			// handled by the next pass of this while loop.
			while(!clientsToBeRemoved.isEmpty()) {
				// Throwable is caught and logged, so the while loop goes on to the next pass
				// instead of ending the thread.
				try {
					for (Iterator<String> clientsIterator = clientsToBeRemoved.iterator(); clientsIterator.hasNext();) {
						String clientId =  clientsIterator.next();
						JournalLogger.logDebugPlus(4, 9999, 10, "OAuth Client tokens remover thread is removing tokens for client_id: " + clientId);
						removeClientTokensFromCache(clientId);
						JournalLogger.logDebugPlus(4, 9999, 10, "OAuth Client tokens remover thread finished removing tokens for client_id: " + clientId);
						// The id leaves the queue only after its tokens have been processed.
						clientsToBeRemoved.remove(clientId);
					}
				} catch (Throwable t) {
					// make sure that we don't fail this thread.
					JournalLogger.logInfo(9999, 10, "OAuth Client tokens remover thread failed due to exception: " + t.getMessage());
					JournalLogger.logDebugPlus(4, 9998, 10, Server.getErrorText(t));
				}
			}
			JournalLogger.logDebugPlus(4, 9999, 10, "OAuth Client tokens remover thread stopped.");
		}
		
		/**
		 * Works only on the caches: plain remove calls skip the writers, so storage is not touched
		 * here. Matching tokens are collected first and removed in a second pass.
		 */
		private void removeClientTokensFromCache(String clientId) {
			Ehcache cache = getCacheHelper().getTokenCache();
			List<String> keys = getCacheKeys(cache);
			List<Token> tokens = new ArrayList<Token>();
			if (!keys.isEmpty()) {
				for (String key : keys) {
					Element element = cache.get(key);
					// A key that returns no element is removed from the cache and skipped.
					if (element == null)  {
						cache.remove(key);
						continue;
					}
					Token token = (Token) element.getObjectValue();
					if (token.getClientId().equals(clientId)) {
						tokens.add(token);
					}
				}
			}

			// delete tokens and other associated RT and AT from cache
			for (Token token : tokens) {
				// Each token is removed in its own try block, so one failure is logged and the
				// remaining tokens are still handled.
				try {
					if (!Strings.isEmpty(token.getRefreshTokenId())) {
						getCacheHelper().getRefreshTokenCache().remove(token.getRefreshTokenId());
					}
					
					if (!Strings.isEmpty(token.getAccessTokenId())) {
						getCacheHelper().getAccessTokenCache().remove(token.getAccessTokenId());
					}
					
					// The base token entry goes last, after its refresh and access token entries.
					getCacheHelper().getTokenCache().remove(token.getTokenId());
				}catch (Exception e) {
					JournalLogger.logInfo(9999, 10, "OAuth token remover failed to remove token " + token.getTokenId() + " due to exception: " + e.getMessage());
					JournalLogger.logDebugPlus(4, 9998, 10, Server.getErrorText(e));
				}
			}
		}
	}
}
