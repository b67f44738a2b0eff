/*
 * Authenticates requests whose username is "Bearer" (any case) and whose password parses as a
 * signed JWT. The token is passed to JWTTokenValidator.processJWT, whose non-null result becomes
 * the user id. For REST requests, RestSecurityManager.isJwtCompliant must pass first. On success
 * it replaces the user name, clears the cookie id, marks the invoke state as stateless and records
 * IS_JWT_LM_SUCCESS in sharedState.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.nimbusds.jwt.SignedJWT;
import com.zallador.is.jwt.JWTTokenValidator;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.RestSecurityManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

import java.text.ParseException;

import javax.security.auth.login.LoginException;

public class JWTLoginModule extends AbstractLoginModule {

	/**
	 * BasicLoginModule passes this key to continueWithAuthentication.
	 */
	protected static final String IS_JWT_LM_SUCCESS = "IS_JWTLoginModule_Success";

	/**
	 * Authenticate the user
	 */
	public boolean authenticate(SagCredentials userCreds) throws LoginException {
		boolean isRestRequest = false;
		if (userCreds instanceof ISCredentials) {
			ISCredentials isCredentials = (ISCredentials)userCreds;
			String requestUrl = isCredentials.getHttpReqUrl();
			isRestRequest = RestSecurityManager.isRestRequest(requestUrl);
			// Non-REST requests skip the compliance check; for REST, a false result or an
			// AccessException fails the login.
			if (isRestRequest) {
				ProtocolState state = null;
				InvokeState currentState = InvokeState.getCurrentState();
				if (currentState != null && currentState.getProtocolInfoIf() instanceof ProtocolState) {
					state = (ProtocolState)currentState.getProtocolInfoIf();
				}
				boolean isJwt = false;
				try {
					isJwt = RestSecurityManager.isJwtCompliant(isCredentials);
				} catch(AccessException e) {
					if (state != null) {
						state.setUserName(null); 	// Clear the username to prevent further authn attempts.
					}
					return false;
				}
				if (!isJwt) {
					return false;
				}
			}
		}
		// Verify username which has to be Bearer hardcoded string.
		boolean userPresent = true;
		boolean passwordPresent = true;
		String username = userCreds.getUserName();
		// "bearer" and "BEARER" are accepted; any other username returns false at the end without
		// logging.
		if (Strings.isEmpty(username) || !username.equalsIgnoreCase("Bearer")) {
			userPresent = false;
		}
		if (userPresent) {
			// Verify password which must be JWT token.
			String password = null;
			if (userCreds.getPassword() == null) {
				passwordPresent = false;
			} else {
				password = new String(userCreds.getPassword());
			}
			// Parsing as a signed JWT is the only format check here; the token's validity is left
			// to processJWT.
			if (Strings.isEmpty(password) || !isJWTToken(password)) {
				passwordPresent = false;
			}
			
			if (userPresent && passwordPresent) {
				userId = JWTTokenValidator.processJWT(password);
			} else {
				JournalLogger.logDebugPlus(1, 163);
			}
			// A null id here means the token was missing or rejected.
			if (userId == null) {
				JournalLogger.logDebugPlus(2, 163);
				return false;
			}
			userCreds.setUserName(userId);
			JournalLogger.logDebugPlus(5, 163, userId);
			InvokeState state = InvokeState.getCurrentState();
			if(state.getProtocolInfoIf() instanceof ProtocolState) {
				((ProtocolState)state.getProtocolInfoIf()).clearCookieID();
			}
			// A login based on a bearer token is tied to no session: the cookie id is cleared and
			// the invoke state is marked stateless.
			state.setStatelessSession(true);
			sharedState.put(IS_JWT_LM_SUCCESS, "true");
			return true;
		}
			
		return false;
	}

	
	/**
	 * Returns true only when SignedJWT.parse throws no ParseException.
	 */
	private static boolean isJWTToken(String bearerToken) {
		boolean isJWTToken = true;
		try {
			SignedJWT.parse(bearerToken);
		}catch(ParseException e) {
			isJWTToken = false;
		}
		return isJWTToken;
	}
}
