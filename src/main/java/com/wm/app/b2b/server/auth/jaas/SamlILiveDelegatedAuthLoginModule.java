package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.util.JournalLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;

/**
 * Login module that authenticates from a SAML assertion carried in ISCredentials, caching parsed
 * tokens by assertion text until each token's NotAfter time.
 */
public class SamlILiveDelegatedAuthLoginModule extends AbstractLoginModule {

	 protected static final String IS_SAML_ILIVE_DELEGATED_AUTH_LM_SUCCESS="IS_SamlILiveDelegatedAuthLoginModule_Success";
	 /**
	  * Static and shared by all instances and threads, hence the concurrent map.
	  */
	 private static Map<String,SAMLTokenCacheObject>  samlCacheMap =  new ConcurrentHashMap<String,SAMLTokenCacheObject>();  


	/**
	 * Ordinarily, a login module only calls super.commit() if it successfully authenticates
	 * the user. If that's the case, the ISCredentials object is updated with the user name.
	 * At the Security Realm level it looks for ISCredentials and will typically pick up that
	 * user name and consider that to be the authenticated IS user in the RequestContext.
	 * In this particular case, the user name we want isn't known until we process the SAML
	 * assertion. So we save that in the shared state here and set it as the user name in
	 * the ISCredentials in the commit phase. If things don't go that well, we don't provide
	 * a user name and the ISCredentials object will say it is not authenticated.
	 */

	@Override
	public boolean commit() throws LoginException {
		SagSecurityToken token = (SagSecurityToken)sharedState.get("SagSecurityToken");
		if(token != null && "true".equals(sharedState.get(IS_SAML_ILIVE_DELEGATED_AUTH_LM_SUCCESS))) {
			User user = SamlILiveAuthUtil.addUser(token);
			if( user != null) {
				userId = user.getName();
				SagCredentials sagCreds = (SagCredentials) sharedState.get("com.zallador.security.jaas.sagcredentials");
				sagCreds.setUserName(userId);
				return super.commit();
			}
		}
		return false;
	}		

	/**
	 * @see com.wm.app.b2b.server.auth.jaas.AbstractLoginModule#authenticate(com.zallador.security.jaas.login.SagCredentials)
	 */

	@Override
	protected boolean authenticate(SagCredentials userCreds) throws LoginException {
		boolean retVal = false;
		// Runs only when basic login has not already succeeded.
		if (continueWithAuthentication(new String[] { "IS_BasicLoginModule_Success" }) == false) {
			return false;
		}

		// Expired entries are purged on every call, so the cache never grows past the live tokens.
		samlCacheMap.entrySet().removeIf(entry -> entry.getValue().isExpired());

		SagSecurityToken token = (SagSecurityToken) sharedState.get("SagSecurityToken");
		// A token already placed in the shared state by an earlier module is reused instead of
		// parsing the assertion again.
		if (token == null && userCreds instanceof ISCredentials) {
			JournalLogger.logDebugPlus(9999, 12,
					"####Executing DelegatedAuth SAML authentication token is  " + token);
			String samlAssertion = (String) ((ISCredentials) userCreds).getSamlAssertion();
			if (samlAssertion != null) {
				try {
					SAMLTokenCacheObject samlCachedObject = samlCacheMap.get(samlAssertion);
					if (samlCachedObject != null) {
						token = samlCachedObject.getSamlToken();
						JournalLogger.logDebugPlus(9999, 12,
								"Cached token");
						// A cached entry can still expire between the purge above and this lookup,
						// so it is checked again.
						if (samlCachedObject.isExpired()) {
							token = null;
							JournalLogger.logDebugPlus(9999, 12,
									"Cached token expired");
						}
					}
					if (token == null) {
						SAMLOSGiManager manager = SAMLOSGiManager.instance();
						token = manager.getSagSecurityToken(samlAssertion);
						JournalLogger.logDebugPlus(9999, 12,
								"Adding token in saml cache");
						// The token is cached without first checking its tenant or user; the
						// constructor reads getNotAfter, so a token without that value would throw
						// here.
						samlCacheMap.put(samlAssertion, new SAMLTokenCacheObject(token));
					}
					// Stored for commit, which reads the token back from this key.
					sharedState.put("SagSecurityToken", token);
				} catch (Exception e) {
					JournalLogger.logError(12, 12, userId, e);
					userId = null;
					throw new LoginException(e.getLocalizedMessage());
				}
			}
		}

		// With no token, such as a non-ISCredentials caller or a null assertion, these helpers
		// receive null.
		String tenantID = SamlILiveAuthUtil.getTenantID(token);
		String userName = SamlILiveAuthUtil.getUserPrincipalName(token);

		if (tenantID != null && !tenantID.isEmpty() && userName != null) {
			retVal = true;
			JournalLogger.log(9, 12, 6, userName);
			sharedState.put(IS_SAML_ILIVE_DELEGATED_AUTH_LM_SUCCESS, "true");
		}

		return retVal;
	}
	/**
	 * Holds a parsed token and its expiry in epoch milliseconds.
	 */
	private class SAMLTokenCacheObject {
		private SagSecurityToken samlToken;
		private long expiryTime;

		public SAMLTokenCacheObject(SagSecurityToken samlToken) {
			this.samlToken = samlToken;
			this.expiryTime = samlToken.getNotAfter().getTime();
		}

		/**
		 * Method to get SAML token cached object
		 * @return SagSecurityToken
		 */

		public SagSecurityToken getSamlToken() {
			return samlToken;
		}

		/**
		 * Method to check if cached SAML token expired
		 * @return true when SAML token expired 
		 */	
		public boolean isExpired() {
			// A token whose expiry equals the current millisecond still counts as valid.
			return this.expiryTime < System.currentTimeMillis();
		}
	}
}
