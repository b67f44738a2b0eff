/*
 * Authenticates a login from a SAML security token. It reuses a token that an earlier module left
 * in the shared state under "SagSecurityToken", or else parses the SAML assertion carried by
 * ISCredentials and stores the result there. authenticate sets userId to the token principal's
 * qualified name and records a success flag. commit then copies userId into the shared
 * SagCredentials, so commit only succeeds after authenticate has found a token.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.util.JournalLogger;

import javax.security.auth.login.LoginException;

/**
 * This Login Module is used to authenticate OSGi SAML tokens in non-ILive
 * mode. The Security Realm will contain the OSGi SAML handler in front of this
 * one.
 */
public class SamlOSGiLoginModule extends AbstractLoginModule {

	protected static final String IS_SAML_OSGI_LM_SUCCESS="IS_SamlOSGiLoginModule_Success";
	
	@Override 
	public boolean commit() throws LoginException {
		// A null userId means authenticate found no token, so commit reports failure and leaves
		// the credentials unnamed.
		if (userId != null) {
			SagCredentials sagCreds = (SagCredentials)sharedState.get("com.zallador.security.jaas.sagcredentials");
			sagCreds.setUserName(userId);
			return super.commit();
		}
		return false;
	}
	
	@Override
	protected boolean authenticate(SagCredentials userCreds) throws LoginException {
		boolean retVal = false;
		if(continueWithAuthentication(new String[] { "IS_BasicLoginModule_Success", "IS_SamlILiveDelegatedAuthLoginModule_Success", 
				"IS_SamlILiveCredentialAuthLoginModule_Success", "IS_SamlILiveContainerAuthLoginModule_Success" }) == false) {
			return false;
		}
		SagSecurityToken token = (SagSecurityToken)sharedState.get("SagSecurityToken");
		if (token == null && userCreds instanceof ISCredentials) {
			String samlAssertion = (String)((ISCredentials)userCreds).getSamlAssertion();
			if(samlAssertion != null) {
				try {
					SAMLOSGiManager manager = SAMLOSGiManager.instance();
					token = manager.getSagSecurityToken(samlAssertion);
					// Storing the token lets later modules in the same login reuse it instead of
					// parsing the assertion again.
					sharedState.put("SagSecurityToken", token);
				} catch (java.lang.Throwable e) {
					JournalLogger.logError(
						12,
						12,
						userId,
						Server.getErrorText(e));
					// Clearing userId makes any later commit fail, and every Throwable, errors
					// included, reaches JAAS as a LoginException.
					userId = null;
					throw new LoginException(e.getLocalizedMessage());
				}
			}
		}

		if (token != null) {
			userId = token.getSagUserPrincipal().getQualifiedName();
			retVal = true;
			JournalLogger.log(9, 12, 6, userId);
			sharedState.put(IS_SAML_OSGI_LM_SUCCESS,"true");
			
		}
		return retVal;		
	}

}
