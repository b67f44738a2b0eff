package com.zallador.is.oauth.cachev3;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.cache.db.DBOAuthPersistor;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.AuthCode;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.PKCEData;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.ehcache.Cache;
import org.ehcache.spi.loaderwriter.CacheWritingException;

public class ConfigStoreV3 extends ConfigStore {
  /*************************************************************************
   * This class acts as single class to work with caches and database on one place If you want to access the cache/database then use this class to get info from
   * cache / database using cache manager
   *************************************************************************/

  /** Cache Helper class instance */
  private TcdbCacheHelper cacheHelper;
  
  public TcdbCacheHelper getCacheHelper() {
		return cacheHelper;
  }

  // --------------------------------------------------------------------------------------------------------------------

  /*************************************************************************
   * Creates the cache helper and persistor if needed, migrates the persistor and loads the caches
   * 
   * @throws Exception Any major failure. Processing should be interrupted.
   *************************************************************************/
  @Override
  public synchronized void init() throws Exception {
    // The helper and persistor are created only when missing, so an instance set in advance is
    // kept when init runs again.
    if (getCacheHelper() == null) {
      cacheHelper = new TcdbCacheHelper();
    }
    if (getPersistor() == null) {
      DBOAuthPersistor p = new DBOAuthPersistor();
      setPersistor(p);
    }
    // Migration runs on every init, even when a persistor was already set, and it must finish
    // before the loader fills the caches from storage.
    getPersistor().migrate();
    initLoader();
    getCacheLoader().loadCaches(); // Load tokens and client registrations to the cache
  } // ---------------------------------------------------------------------------------

  /*************************************************************************
   * @param clientId - The Client Id for which registration data is required
   * @return ClientRegistration The Registration data stored in DB or Cache
   *************************************************************************/

  @Override
  public ClientRegistration getClientRegistration(final String clientId) {
    Cache<String, ClientRegistration> cache = getCacheHelper().getClientRegistrationCache();
    return cache.get(clientId);
  } // ---------------------------------------------------------------------------------

  /***
   * @param clientId The Client Id to be used as key for storing the client registration data
   * @param clientRegData The object holding the client registration data
   */
  @Override
  public void storeClientRegistration(final String clientId, final ClientRegistration clientRegData) {
    Cache<String, ClientRegistration> cache = getCacheHelper().getClientRegistrationCache();
    cache.put(clientId, clientRegData);
  }

  // --------------------------------------------------------------------------------------------------------------------

  /**
   * Delete a registration and clean up tokens related to this client previously stored on the cache.
   * 
   * @param clientId
   */
  @Override
  public void removeClientRegistration(final String clientId) throws Exception {
    Cache<String, ClientRegistration> cache = getCacheHelper().getClientRegistrationCache();
    cache.remove(clientId);
    // The registration is evicted first, then the client's tokens are removed one by one through
    // removeToken, which also clears their access and refresh tokens and persisted rows.
    removeClientTokensFromCache(clientId);
  }

  // ----------------------------------------------------------------------------------------------------------------------

  private void removeClientTokensFromCache(String clientId) throws Exception {
    List<String> ids2Remove = tokenIdsForClient(clientId);
    for (String tokenId : ids2Remove) {
      removeToken(tokenId);
    }
  }

  // ------------------------------------------------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  private List<String> tokenIdsForClient(String clientId) throws Exception {
    Cache<String, Token> cache = getCacheHelper().getTokenCache();
    // Every cached token must carry a non-null client id, or this filter throws. The ids are
    // collected first, before any removal, so removeToken does not change the cache while it is
    // being streamed.
    return (List<String>) StreamSupport.stream(cache.spliterator(), false).filter(nextEntry -> (nextEntry.getValue().getClientId().equals(clientId))) // I only want to deal with tokens for the given client
        .map(nextEntry -> nextEntry.getValue().getTokenId()).collect(Collectors.toList());
  }

  // ------------------------------------------------------------------------------------------------------------------------

  /**
   * Lists the registrations currently stored in the cache
   * 
   * @return All available IData Client Registrations
   */

  @SuppressWarnings("unchecked")
  @Override
  public IData[] listClientRegistrations() {
    List<IData> returnData = new ArrayList<IData>();
    Cache<String, ClientRegistration> cache = getCacheHelper().getClientRegistrationCache();
    returnData = (List<IData>) StreamSupport.stream(cache.spliterator(), false).map(nextEntry -> {
      return iDataFrom(nextEntry.getValue());
    }).collect(Collectors.toList());
    return returnData.toArray(new IData[returnData.size()]);
  } // ----------------------------------------------------------------------------------------------------------------------

  private IData iDataFrom(ClientRegistration reg) {
    IDataMap map = new IDataMap();
    reg.getAsMap(map);
    return map.getIData();
  }

  // ----------------------------------------------------------------------------------------------------------------------

  /**
   * Returns the client registration for the client name.
   * 
   * @param clientName The name of the client whose registration details are needed
   * @return The ClientRegistration corresponding to the client name
   */
  @Override
  public ClientRegistration getClientRegUsingClientName(final String clientName, final String version) {
    List<ClientRegistration> regs = clientRegsWithName(clientName, version);
    // When several registrations share a name and version, only the first one the cache iteration
    // yields is returned, and that order is not fixed.
    return regs.size() == 0 ? null : regs.get(0);
  }

  // ------------------------------------------------------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  private List<ClientRegistration> clientRegsWithName(String clientName, String version) {
    Cache<String, ClientRegistration> cache = getCacheHelper().getClientRegistrationCache();
    return (List<ClientRegistration>) StreamSupport.stream(cache.spliterator(), false)
        .filter(nextEntry -> (nextEntry.getValue().getName().equalsIgnoreCase(clientName) && nextEntry.getValue().getVersion().equalsIgnoreCase(version))).map(reg -> reg.getValue())
        .collect(Collectors.toList());
  }

  // ----------------------------------------------------------------------------------------------------------------------

  /**
   * Get the AuthCode data for the auth code id
   * 
   * @param authCodeId - The auth code id of the auth code data entry
   * @return AuthCode - The AuthCode data for the auth code id
   */
  @Override
  public AuthCode getAuthCode(final String authCodeId) {
    Cache<String, AuthCode> cache = getCacheHelper().getAuthCodeCache();
    return cache.get(authCodeId);
  }

  // -----------------------------------------------------------------------------------------------------------------------

  /**
   * @param authCodeId The key for storing the auth code data
   * @param authCodeInfo The auth code data to be stored
   */
  @Override
  public void storeAuthCode(final String authCodeId, final AuthCode authCodeInfo) {
    Cache<String, AuthCode> cache = getCacheHelper().getAuthCodeCache();
    cache.put(authCodeId, authCodeInfo);
  }

  // -------------------------------------------------------------------------------------------------------------------------

  /**
   * Removes the Auth Code entry corresponding to the auth code id
   * 
   * @param authCodeId - The key used for the auth code data
   */
  @Override
  public void removeAuthCode(final String authCodeId) {
    Cache<String, AuthCode> cache = getCacheHelper().getAuthCodeCache();
    cache.remove(authCodeId);
  }

  // -------------------------------------------------------------------------------------------------------------------------

  /**
   * Get the PKCE data for the clientId
   * 
   * @param clientId - The client id corresponding to the client requesting the access token
   * @return PKCEData - The stored PKCEData corresponding to the client
   */
  @Override
  public PKCEData getPKCEData(final String clientId) {
    Cache<String, PKCEData> cache = getCacheHelper().getPKCECache();
    // PKCE entries are keyed by a key derived from the client id, so a raw client id never finds
    // them.
    String key = PKCEData.makePKCEKey(clientId);
    return cache.get(key);
  }

  // --------------------------------------------------------------------------------------------------------------------------

  /**
   * PKCE data is stored in cache directly
   * 
   * @param clientId The key for the PKCEData
   * @param pkceData The PKCE data to be stored
   */
  @Override
  public void storePKCEData(final String clientId, final PKCEData pkceData) {
    Cache<String, PKCEData> cache = getCacheHelper().getPKCECache();
    String key = PKCEData.makePKCEKey(clientId);
    cache.put(key, pkceData);
  }

  // ---------------------------------------------------------------------------------------------------------------------------

  /**
   * Removes the PKCE data entry corresponding to the client id
   * 
   * @param clientId - The key used for the PKCE data
   */
  @Override
  public void removePKCEData(final String clientId) {
    Cache<String, PKCEData> cache = getCacheHelper().getPKCECache();
    String key = PKCEData.makePKCEKey(clientId);
    cache.remove(key);
  }

  // ----------------------------------------------------------------------------------------------------------------------------

  /**
   * Removes the token entries corresponding to the auth code.
   * 
   * @param authCode - The auth code for which tokens are to be removed
   */
  @Override
  public void removeAllTokensForAuthCode(final String authCode) throws Exception {
    // A null or empty auth code removes nothing. Without this guard, matching on an empty code
    // could hit tokens that carry no auth code.
    if (!Strings.isEmpty(authCode)) {
      List<String> ids2Remove = tokenIdsForAuthCode(authCode);
      for (String tokenId : ids2Remove) {
        removeToken(tokenId);
      }
    }
  }

  // ------------------------------------------------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  private List<String> tokenIdsForAuthCode(String authCode) throws Exception {
    Cache<String, Token> cache = getCacheHelper().getTokenCache();
    // Every cached token must carry a non-null auth code, or this filter throws.
    return (List<String>) StreamSupport.stream(cache.spliterator(), false).filter(nextEntry -> (nextEntry.getValue().getAuthCode().equals(authCode))) // I only want to deal with tokens for the given auth code
        .map(nextEntry -> nextEntry.getValue().getTokenId()).collect(Collectors.toList());
  }

  // -----------------------------------------------------------------------------------------------------------------------------

  /**
   * Get the token data for the token id.
   * 
   * @param tokenId - The token id as stored against which the token data is required
   * @return the token data corresponding to the token id
   */
  @Override
  public Token getToken(final String tokenId) {
    Cache<String, Token> cache = getCacheHelper().getTokenCache();
    return cache.get(tokenId);
  }
  
  // ------------------------------------------------------------------------------------------------------------------------------

  /**
   * @param tokenId The key for storing the Token data
   * @param tokenInfo The Token to be stored
   */
  @Override
  public void storeToken(final String tokenId, final Token tokenInfo) {
    Cache<String, Token> cache = getCacheHelper().getTokenCache();
    cache.put(tokenId, tokenInfo);
  }

  // -------------------------------------------------------------------------------------------------------------------------

  /**
   * @param tokenId - The key used for the token
   */
  @Override
  public void removeToken(final String tokenId) throws Exception {
    // Ordering matters: the refresh and access token cache entries are removed before the base
    // token leaves the token cache, since this lookup needs the cached token to find their ids.
    // When the token is no longer cached, the persistor is asked to delete by id alone, so a
    // stored row is still removed.
    Cache<String, Token> cache = getCacheHelper().getTokenCache();
    Token token = this.getToken(tokenId);
    if (token != null) {
      removeRefreshToken(token.getRefreshTokenId());
      removeAccessToken(token.getAccessTokenId());
      getPersistor().deleteToken(token);
    } else {
      getPersistor().deleteTokenUsingId().apply(tokenId);
    }

    // The token cache entry is removed last, after its dependent caches and the persistor have
    // been handled, so a failure above leaves the token still findable for a retry.
    cache.remove(tokenId);
  }
  
  // --------------------------------------------------------------------------------------------------------------------

  /**
   * @param accessTokenId - The key used for the access token
   * @throws Exception - throws exception if the access token could not be removed
   */
  @Override
  public boolean removeAccessTokenUsingId(final String accessTokenId) throws Exception {
	Cache<String, AccessToken> cache = getCacheHelper().getAccessTokenCache();
	// A failure while evicting from the cache is ignored on purpose, so the persistor delete below
	// still runs. The result is the persistor's answer, not the cache's.
	try {
		cache.remove(accessTokenId);
	} catch (Exception e) {
		// we are okay here
	}
	return ((Boolean) (getPersistor().deleteAccessTokenUsingId().apply(accessTokenId))).booleanValue();
  }
  
  // --------------------------------------------------------------------------------------------------------------------  
// --------------------------------------------------------------------------------------------------------------------

  /**
   * @param accessTokenId - The key for the access token being requested
   * @return The AccessToken associated with the token id
   */
  @Override
  public AccessToken getAccessToken(final String accessTokenId) {
    Cache<String, AccessToken> cache = getCacheHelper().getAccessTokenCache();
    // A null id returns null without querying the cache, since the cache rejects null keys.
    return accessTokenId == null ? null : cache.get(accessTokenId);
  }

  // --------------------------------------------------------------------------------------------------------------------

  /**
   * Links the access token to its base token and stores it in the cache.
   * 
   * @param accessTokenId - The key used for the access token
   * @param accessTokenInfo - The access token to be stored
   */
  @Override
  public void storeAccessToken(final String accessTokenId, final AccessToken accessTokenInfo) {
    Cache<String, AccessToken> cache = getCacheHelper().getAccessTokenCache();
    // The base token must already be stored under the access token's token id; otherwise a null
    // base token is attached.
    Token token = this.getToken(accessTokenInfo.getTokenId());
    accessTokenInfo.setBaseToken(token);
    cache.put(accessTokenId, accessTokenInfo);
  }

  // --------------------------------------------------------------------------------------------------------------------

  /**
   * @param accessTokenId - The key used for the access token
   * @param accessTokenInfo - The access token to be put into the cache
   */
  @Override
  public void putAccessTokenToCache(final String accessTokenId, final AccessToken accessTokenInfo) {
    // Unlike storeAccessToken, no base token is linked here; the value is cached as given.
    Cache<String, AccessToken> cache = getCacheHelper().getAccessTokenCache();
    cache.put(accessTokenId, accessTokenInfo);
  }

  // --------------------------------------------------------------------------------------------------------------------

  /**
   * 
   * @param scopeName The name of the scope whose usage is being checked
   * @return true if the scope is used by one or more clients, false otherwise
   */
  @Override
  public boolean isScopeInUse(final String scopeName) {
    List<ClientRegistration> regs = clientsUsingScope(scopeName);
    return regs.size() > 0;
  }

  // ------------------------------------------------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  private List<ClientRegistration> clientsUsingScope(final String inScopeName) {
    Cache<String, ClientRegistration> cache = getCacheHelper().getClientRegistrationCache();
    return (List<ClientRegistration>) StreamSupport.stream(cache.spliterator(), false).filter(nextEntry -> (clientUsesScope(nextEntry.getValue(), inScopeName)))
        .map(reg -> reg.getValue()).collect(Collectors.toList());
  }

// ----------------------------------------------------------

  private boolean clientUsesScope(final ClientRegistration inClient, final String inScopeName) {
    boolean rc = false;
    // A client with no scopes never matches. The loop keeps going after a match but the result
    // stays the same.
    String[] scopes = inClient.getScopes();
    if (scopes != null) {
      for (String scope : scopes) {
        if (inScopeName.equals(scope)) {
          rc = true;
        }
      }
    }
    return rc;
  }

  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Removes the access token data corresponding to the access token id from the cache.
   * 
   * @param accessTokenId - The access token id for which data is to be removed.
   */
  @Override
  public void removeAccessToken(final String accessTokenId) {
    // A null id is ignored, since the cache rejects null keys.
    if (accessTokenId != null) {
      Cache<String, AccessToken> cache = getCacheHelper().getAccessTokenCache();
      cache.remove(accessTokenId);
    }
  }

  // -------------------------------------------------------------------------------------------------------------------

  /**
   * Removes the access token from the cache, or from the persistor when called from the cache writer.
   * 
   * @param accessToken - The access token to be removed
   */
  @Override
  public void removeAccessToken(final AccessToken accessToken, final boolean isCalledFromWriter) throws Exception {
    // A null access token is a no-op. When not called from the cache writer, only the cache entry
    // is evicted and the method returns before touching the persistor.
    if (accessToken == null) {
      return;
    }
    if (!isCalledFromWriter) {
      this.removeAccessToken(accessToken.getAccessTokenId());
      return;
    }
    // From here on the call always comes from the cache writer, so the later check on
    // isCalledFromWriter can never be true and the token cache is not touched in this path.
    Token token = accessToken.getBaseToken();
    // The base token row may be deleted together with the access token only when nothing else
    // still depends on it; see safeToDelete.
    boolean deleteToken = safeToDelete(token, accessToken);

    getPersistor().deleteAccessToken(accessToken, deleteToken);

    if (!isCalledFromWriter && token != null) {
      Cache<String, Token> tCache = getCacheHelper().getTokenCache();
      tCache.remove(token.getTokenId());
    }
  }

  // --------------------------------------------------------------------------------------------------------------

  private boolean safeToDelete(final Token inToken, final AccessToken inAccToken) {
    // True when there is no base token, or when the access token was not replaced, the base token
    // holds no refresh token, and the base token still points at this very access token. Example:
    // a base token with refresh id "r1" keeps its row, because the refresh token still needs it.
    return (inToken == null || (!inAccToken.isReplaced() && Strings.isEmpty(inToken.getRefreshTokenId()) && inAccToken.getAccessTokenId().equals(inToken.getAccessTokenId())));
  }

  // -------------------------------------------------------------------------------------------------------------------

  /**
   * Removes the refresh token data using the persistor and clears the reference from the associated token.
   * 
   * @param refreshToken - The refresh token to be removed.
   * @throws Exception
   */
  @Override
  public void removeRefreshToken(final RefreshToken refreshToken) throws Exception {
    if (refreshToken == null) {
      return;
    }
    // The persistor delete runs before the in-cache token is updated, so the token keeps its
    // refresh id if the delete throws.
    getPersistor().deleteRefreshToken(refreshToken);
    updateAssociatedToken(refreshToken);
  }

  // ---------------------------------------------------------------------------------------------------------------

  private void updateAssociatedToken(final RefreshToken inRefreshToken) {
    String tokenId = inRefreshToken.getTokenId();
    Cache<String, Token> cache = getCacheHelper().getTokenCache();
    Token token = cache.get(tokenId);
    // The token is re-put only when a refresh id is actually set, which avoids a needless cache
    // write for tokens that had none.
    if (token != null && token.getRefreshTokenId() != null) {
      token.setRefreshTokenId(null);
      // The cached value is updated in place and then put back, so the cache and any writer behind
      // it see the cleared refresh id.
      cache.put(tokenId, token);
    }
  }
  // -------------------------------------------------------------------------------------------------------------------

  /**
   * @param refreshTokenId - The key for the refresh token being requested
   * @return The RefreshToken associated with the refresh token id
   */
  @Override
  public RefreshToken getRefreshToken(final String refreshTokenId) {
    Cache<String, RefreshToken> cache = getCacheHelper().getRefreshTokenCache();
    // A null id returns null without querying the cache.
    return refreshTokenId == null ? null : cache.get(refreshTokenId);
  }

  // -------------------------------------------------------------------------------------------------------------------	

  /**
   * @param refreshTokenId The key for storing the Refresh Token data
   * @param refreshTokenInfo The Refresh Token to be stored
   */
  @Override
  public void storeRefreshToken(final String refreshTokenId, final RefreshToken refreshTokenInfo) {
    Cache<String, RefreshToken> cache = getCacheHelper().getRefreshTokenCache();
    try {
      // The update flag is set only after the put succeeds. A CacheWritingException from the
      // writer is logged and swallowed, so callers never see a failed write, and the flag stays
      // unset.
      cache.put(refreshTokenId, refreshTokenInfo);
      refreshTokenInfo.setUpdate(true);
    } catch (CacheWritingException cwe) {
      Server.logError(cwe);
      JournalLogger.logError(6, 10, cwe.getLocalizedMessage());
    }
  }

  // --------------------------------------------------------------------------------------------------------------------

  /**
   * @param refreshTokenId - The key used for the refresh token
   */
  @Override
  public void removeRefreshToken(final String refreshTokenId) {
    // A null id is ignored.
    if (refreshTokenId != null) {
      Cache<String, RefreshToken> cache = getCacheHelper().getRefreshTokenCache();
      cache.remove(refreshTokenId);
    }
  }

  // --------------------------------------------------------------------------------------------------------------------

  /** 
   * @param scopeName The name of the scope against which the scope mapping is required
   * @param scope The Scope Mapping to be stored
   */
  @Override
  public void storeScopeMapping(final String scopeName, final Scope scope) {
    Cache<String, Scope> cache = getCacheHelper().getScopeCache();
    try {
      // Same pattern as storeRefreshToken: the flag is set only after a successful put, and write
      // failures are logged rather than thrown.
      cache.put(scopeName, scope);
      scope.setUpdate(true);
    } catch (CacheWritingException cwe) {
      Server.logError(cwe);
      JournalLogger.logError(8, 10, cwe.getLocalizedMessage());
    }
  }

  // ------------------------------------------------------------------------------------------------------------------

  /**
   * 
   * @param scopeName The name of the scope that is requested is retrieved from the store, if available
   * @return The Scope Mapping corresponding to the scopeName
   */
  @Override
  public Scope getScopeMapping(final String scopeName) {
    Cache<String, Scope> cache = getCacheHelper().getScopeCache();
    return cache.get(scopeName);
  }

  // ---------------------------------------------------------------------------------------------------------------

  @Override
  public void removeScopeMapping(final String scopeName) {
    Cache<String, Scope> cache = getCacheHelper().getScopeCache();
    cache.remove(scopeName);
  }

  // --------------------------------------------------------------------------------------------------------------

  /**
   * 
   * @return The list containing all the available Scope Mappings, or null if there are none
   */
  @Override
  public List<Scope> listScopeMappings() {
    Cache<String, Scope> cache = getCacheHelper().getScopeCache();
    List<Scope> scopes = new ArrayList<Scope>();
    cache.forEach(nextEntry -> scopes.add(nextEntry.getValue()));
    // An empty scope cache yields null, not an empty list.
    return scopes.size() == 0 ? null : scopes;
  }

  // ---------------------------------------------------------------------------------------------------------------

  /*
   * (non-Javadoc)
   * 
   * @see com.zallador.is.oauth.ConfigStore#removeAllScopeMappings()
   */
  @Override
  public void removeAllScopeMappings() {
    Cache<String, Scope> cache = getCacheHelper().getScopeCache();
    // Each key is removed through removeScopeMapping while the cache is being iterated.
    cache.forEach(nextEntry -> removeScopeMapping(nextEntry.getKey()));
  }

  // --------------------------------------------------------------------------------------------------------------

  /**
   * Remove All tokens
   * 
   * @throws Exception
   */
  @Override
  public void removeAllTokens() throws Exception {
    // The persistor is cleared first, then the caches. A failure in the persistor throws before
    // any cache is cleared, so the cache still mirrors what is stored.
    getPersistor().deleteAllTokens();
    removeAllRefreshTokens();
    removeAllAccessTokens();
    // The token cache is cleared last, after the refresh and access token caches that refer to it.
    removeAllTokensPrivate();
  }

  // ----------------------------------------------------------------------------------------------------------

  private void removeAllRefreshTokens() {
    Cache<String, RefreshToken> cache = getCacheHelper().getRefreshTokenCache();
    cache.clear();
  }

  // ----------------------------------------------------------------------------------------------------------

  private void removeAllAccessTokens() {
    Cache<String, AccessToken> cache = getCacheHelper().getAccessTokenCache();
    cache.clear();
  }

  // ----------------------------------------------------------------------------------------------------------

  private void removeAllTokensPrivate() throws Exception {
    Cache<String, Token> cache = getCacheHelper().getTokenCache();
    cache.clear();
  }

  // ----------------------------------------------------------------------------------------------------------------
  // ----------------------------------------------------------------------------------------------------------

  /**
   * Used by the admin api tool to list the tokens for a particular client. If no client is specified then all tokens are listed. However if a client Id is specified, then only tokens for that
   * client are listed.
   * 
   * @param clientId If this string is empty or null then it is assumed that the user means all tokens
   * @return The list of tokens, or null if there are none
   */
  @SuppressWarnings("unchecked")
  @Override
  public IData[] listTokens(final String clientId) {
    boolean filterByClient = !Strings.isEmpty(clientId);
    List<IData> returnData = new ArrayList<IData>();
    Cache<String, Token> tCache = getCacheHelper().getTokenCache();

    // The row cap comes from a system property and defaults to 10000. Tokens past the cap are
    // still visited, so orphan cleanup covers the whole cache, but they are not returned.
    int listTokensLimit = Integer.getInteger("watt.server.oauth.listtokens.maxRows", 10000);

    List<String> tokensToCleanup = new ArrayList<String>();
    tCache.forEach(nextEntry -> {
      Token nextToken = nextEntry.getValue();
      Token token = null;
      if (nextToken != null) {
        IDataMap map = new IDataMap();
        // The token is re-read by id instead of using the iterated value directly, so an entry
        // removed during iteration is skipped.
        token = getToken(nextToken.getTokenId());
        if (token != null) {
          if (!filterByClient || clientId.equals(token.getClientId())) {
            AccessToken accessToken = getAccessToken(token.getAccessTokenId());
            RefreshToken refreshToken = getRefreshToken(token.getRefreshTokenId());
            tokenDetails2Map(nextToken, refreshToken, accessToken, map);
            ClientRegistration clientReg = getClientRegistration(token.getClientId());
            // A token whose client registration no longer exists is collected for removal rather
            // than listed. Removal happens after iteration so the cache is not changed while
            // forEach walks it.
            if (clientReg == null) {
              tokensToCleanup.add(nextEntry.getKey());
            } else if (accessToken != null || refreshToken != null) {
              map.put("client_name", clientReg.getName());
              map.put("client_version", clientReg.getVersion());
              if (returnData.size() < listTokensLimit) {
                returnData.add(map.getIData());
              }
            }
          }
        }
      }
    });
    // Only the token cache entry is removed here; the persistor is not called.
    for (String key : tokensToCleanup) {
      tCache.remove(key);
    }
    // An empty result is reported as null, not as an empty array.
    return returnData.size() == 0 ? null : returnData.toArray(new IData[returnData.size()]);
  }

  // -------------------------------------------------------------------------------------------------------------

  private void tokenDetails2Map(final Token inToken, final RefreshToken inRefToken, final AccessToken inAccToken, final IDataMap inDataMap) {
    inToken.getAsMap(inDataMap);
    if (inRefToken != null) {
      inRefToken.getAsMap(inDataMap);
    } else {
      // The base token map can carry refresh_token_id and access_token_id. These keys are dropped
      // when the matching token is not in the cache, so the listing shows no dangling ids.
      inDataMap.remove("refresh_token_id");
    }
    if (inAccToken != null) {
      inAccToken.getAsMap(inDataMap);
    } else {
      inDataMap.remove("access_token_id");
    }
  }

  // -------------------------------------------------------------------------------------------------------------
  /**
   * * Used by the admin api tool to list the access tokens for a particular client. If no client is specified then all access tokens are listed. However if a
   * client Id is specified, then only access tokens for that client are listed.
   * 
   * @param clientId If this string is empty or null then it is assumed that the user means all tokens
   * @return The list of access tokens, or null if there are none
   */
  @SuppressWarnings("unchecked")
  @Override
  public IData[] listAccessTokens(final String clientId) {
    boolean filterByClient = !Strings.isEmpty(clientId);
    List<IData> returnData = new ArrayList<IData>();
    Cache<String, AccessToken> cache = getCacheHelper().getAccessTokenCache();
    List<String> tokensToCleanup = new ArrayList<String>();
    cache.forEach(nextEntry -> {
      AccessToken nextAccessToken = nextEntry.getValue();
      Token token = null;
      if (nextAccessToken != null) {
        token = getToken(nextAccessToken.getTokenId());
        // Access tokens whose base token is gone from the token cache are orphans. Their keys are
        // removed after iteration.
        if (token == null) {
          tokensToCleanup.add(nextEntry.getKey());
        } else if ((!filterByClient || clientId.equals(token.getClientId())) && getClientRegistration(token.getClientId()) != null) {
          IData nextData = date4TokenClient(token, nextAccessToken);
          returnData.add(nextData);
        }
      }
    });
    for (String key : tokensToCleanup) {
      cache.remove(key);
    }
    return returnData.size() == 0 ? null : returnData.toArray(new IData[returnData.size()]);
  }

  // -----------------------------------------------------------------------------------------------------------

  private IData date4TokenClient(final Token inToken, final AccessToken inAccessToken) {
    IDataMap returnMap = new IDataMap();
    // The callers list only tokens whose client registration is present.
    ClientRegistration clientReg = getClientRegistration(inToken.getClientId());

    clientReg = getClientRegistration(inToken.getClientId());
    inAccessToken.getAsMap(returnMap);
    returnMap.put("client_name", clientReg.getName());
    returnMap.put("client_version", clientReg.getVersion());
    return returnMap.getIData();
  }

// -----------------------------------------------------------------------------------------------------------

  /**
   * Used by the admin api tool to list the refresh tokens for a particular client. If no client is specified then all refresh tokens are listed. However if
   * a client Id is specified, then only refresh tokens for that client are listed.
   * 
   * @param clientId If this string is empty or null then it is assumed that the user means all tokens
   * @return The list of refresh tokens, or null if there are none
   */
  @SuppressWarnings("unchecked")
  @Override
  public IData[] listRefreshTokens(final String clientId) {
    boolean filterByClient = !Strings.isEmpty(clientId);
    List<IData> returnData = new ArrayList<IData>();
    Cache<String, RefreshToken> cache = getCacheHelper().getRefreshTokenCache();
    List<String> tokensToCleanup = new ArrayList<String>();
    cache.forEach(nextEntry -> {
      RefreshToken nextRefreshToken = nextEntry.getValue();
      Token token = null;
      if (nextRefreshToken != null) {
        // Refresh tokens whose base token is gone from the token cache are orphans, removed after
        // iteration as in listAccessTokens.
        token = getToken(nextRefreshToken.getTokenId());
        if (token == null) {
          tokensToCleanup.add(nextEntry.getKey());
        } else if ((!filterByClient || clientId.equals(token.getClientId())) && getClientRegistration(token.getClientId()) != null) {
          IData nextData = data4TokenClient(token, nextRefreshToken);
          returnData.add(nextData);
        }
      }
    });
    for (String key : tokensToCleanup) {
      cache.remove(key);
    }
    return returnData.size() == 0 ? null : returnData.toArray(new IData[returnData.size()]);
  }

  // -----------------------------------------------------------------------------------------------------------

  private IData data4TokenClient(final Token inToken, final RefreshToken inRefreshToken) {
    IDataMap returnMap = new IDataMap();
    ClientRegistration clientReg = getClientRegistration(inToken.getClientId());
    clientReg = getClientRegistration(inToken.getClientId());
    inRefreshToken.getAsMap(returnMap);
    returnMap.put("client_name", clientReg.getName());
    returnMap.put("client_version", clientReg.getVersion());
    return returnMap.getIData();
  }

  // -----------------------------------------------------------------------------------------------------------

  @Override
  public Long removeExpiredAccessTokens(int maxRows) throws Exception {
    JournalLogger.log(9999, 10, 5, "Removing expired OAuth access tokens from the secondary storage using persistor.");
    // The persistor removes at most maxRows expired access tokens and may return null, which the
    // log shows as 0. The cache block below only logs and evicts nothing; entries there are left
    // to the cache's own expiry.
    Long removedTokensCount = (Long) getPersistor().expiredAccessTokensRemover().apply(maxRows);
    JournalLogger.log(9999, 10, 5, "Persistor removed " + (removedTokensCount != null ? removedTokensCount.toString() : "0") + " number of tokens from the secondary storage.");
    Cache<String, AccessToken> aCache = getCacheHelper().getAccessTokenCache();
    if (aCache != null) {
      JournalLogger.log(9999, 10, 5, "Evicting expired OAuth access tokens from cache.");
    }
    return removedTokensCount;
  }

}
