/*
 * Authenticates a login from a SagCredentials by trying several methods in turn: a username and
 * password, a two-entry pair of other credentials, digest authentication for users who allow it,
 * and a pluggable module when PAM is in use. It first asks continueWithAuthentication, passing the
 * JWT module's success key, and returns false if that check fails. A result from the password or
 * other-credential calls is kept in the inherited authnResult field and judged in one place
 * further down. On success it writes the resolved id back as the credentials' user name, and
 * commit copies the id from authnResult into userId before the inherited commit runs.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.RestSecurityManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.AuthnResult;
import com.wm.app.b2b.server.auth.BasicToken;
import com.wm.app.b2b.server.auth.DigestAuthenticator;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.security.auth.Module;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import javax.security.auth.login.LoginException;

public class BasicLoginModule extends AbstractLoginModule {
	
	/**
	 * Set to "true" in sharedState on the password, other-credential and pluggable-module success
	 * paths; the digest path returns true without writing it.
	 */
	protected static final String IS_BASIC_LM_SUCCESS = "IS_BasicLoginModule_Success";

	/**
	 * Authenticate the user
	 */
	public boolean authenticate(SagCredentials userCreds) throws LoginException {
		// Pre-check if the request is a REST request
		boolean isRestRequest = false;
		// REST detection comes first because it changes two later branches: after the
		// other-credential attempt it returns at once, and it reaches the password call even with
		// no username or password.
		if (userCreds instanceof ISCredentials) {
			String url = ((ISCredentials)userCreds).getHttpReqUrl();
			isRestRequest = RestSecurityManager.isRestRequest(url);
		}
		
		// If this returns false the method logs and returns false before reading any credentials.
		if (!continueWithAuthentication(new String[] {JWTLoginModule.IS_JWT_LM_SUCCESS})){
			JournalLogger.logInfo(70, 12);
			return false;
		}
		// Verify the credentials in userCreds
		boolean userPresent = true;
		boolean passwordPresent = true;
		String username = userCreds.getUserName();
		if (username == null || username.length() == 0) {
			userPresent = false;
		}
		String password = null;
		if (userCreds.getPassword() == null) {
			passwordPresent = false;
		} else {
			password = new String(userCreds.getPassword());
		}
		// An empty char array gives "", so a null array and a zero-length one both count as no
		// password.
		if (password == null || password.length() == 0) {
			passwordPresent = false;
		}
		// Neither username nor password
		if (!userPresent && !passwordPresent) {
			// Other credentials are only available through ISCredentials
			if (!(userCreds instanceof ISCredentials)) {
				JournalLogger.logDebugPlus(4, 50, 12);
				return false;
			}
			String[] otherCreds = ((ISCredentials)userCreds).getOtherCreds();
			// Only a pair of exactly two entries is used, as the id and secret for
			// authenticateUser; any other length leaves authnResult unchanged.
			if (otherCreds != null && otherCreds.length == 2) {
				authnResult = UserManager.authenticateUser(otherCreds[0], otherCreds[1], userCreds);
				// For REST requests, authentication with the other credentials ends here.
				if (isRestRequest) {
					if (authnResult != null && !Strings.isEmpty(authnResult.getUserId())) {
						userId = authnResult.getUserId();
						userCreds.setUserName(userId);
						sharedState.put(IS_BASIC_LM_SUCCESS, "true");
						return true;
					} else {
						return false;
					}
				}
			}
		}
		// For a REST request with username "bob" and no password, this still calls
		// authenticateUser("bob", null, userCreds).
		if ((userPresent && passwordPresent) || isRestRequest) {
			if (Server.inILive() && username != null) {
				// Username may be given as tenantID_username
				String[] tokenizeUserName = username.split("_");
				if (tokenizeUserName.length == 2) {
					String tenantID = tokenizeUserName[0];
					username = tokenizeUserName[1];
					InvokeState.getCurrentState().setTenantID(tenantID);
					authnResult = UserManager.authenticateUser(username, password, userCreds);
				} else {
					authnResult = UserManager.authenticateUser(username, password, userCreds);
				}
			}
			else {
				authnResult = UserManager.authenticateUser(username, password, userCreds);
			}
		} else if (authnResult != null && (!Strings.isEmpty(authnResult.getUserId()) || authnResult.getAuthenticatedUser() != null)) {
			// Already authenticated with the other credentials, handled below
		} else {
			// Try digest authentication, otherwise fail
			boolean isAllowDigestAuth = false;
			ISCredentials isCredentials = null;
			// Digest is tried only for ISCredentials whose named user exists and allows it; with
			// no username there is no user, so the request fails.
			if (userCreds instanceof ISCredentials) {
				isCredentials = (ISCredentials)userCreds;
				User user = null;
				if (userPresent) {
					user = UserManager.getUser(username);
				}
				if (user != null) {
					isAllowDigestAuth = user.isAllowDigestAuth();
				}
			}
			if (isAllowDigestAuth) {
				userId = DigestAuthenticator.authenticate(isCredentials);
				if (userId == null) {
					JournalLogger.logDebugPlus(4, 51, 12);
					authnResult = null;
					return false;
				}
				userCreds.setUserName(userId);
				authnResult = new AuthnResult(userId);
				return true;
			} else {
				JournalLogger.logDebugPlus(4, 50, 12);
				return false;
			}
		}
		
		// Success needs either a non-empty user id or an authenticated user object; the user name
		// is replaced only when an id string exists.
		if (authnResult != null && (!Strings.isEmpty(authnResult.getUserId()) || authnResult.getAuthenticatedUser() != null)) {
			if (userCreds.getDomainName() != null) {
				userCreds.setDomainName(null);
			}
			if (authnResult != null && !Strings.isEmpty(authnResult.getUserId())) {
				userCreds.setUserName(authnResult.getUserId());
			}
			sharedState.put(IS_BASIC_LM_SUCCESS, "true");
			return true;
		}
		
		// Not authenticated yet, try PAM
		if (AuthenticationManager.isPAMused()) {
			BasicToken token = new BasicToken(username, password);
			// The module is looked up by the token's type; if none is registered the login fails.
			Module module = AuthenticationManager.getAuthenticationModule(token.getType());
			if (module == null) {
				return false;
			}
			userId = module.processToken(token);
			// null userId = authn failure
			if (userId == null) {
				authnResult = null;
				return false;
			}
			userCreds.setUserName(userId);
			authnResult = new AuthnResult(userId);
			JournalLogger.log(13, 12, 6, userId);
			sharedState.put(IS_BASIC_LM_SUCCESS, "true");
			return true;
		} else {
			JournalLogger.logDebugPlus(4, 50, 12);
			return false;
		}
	}

	/**
	 * Sets the userId from the authentication result before the common commit.
	 */
	@Override
	public boolean commit() throws LoginException {
		// Prefers the id string and falls back to the authenticated user's name; if authnResult is
		// null, userId keeps whatever value it already has.
		if (authnResult!= null) {
			if (!Strings.isEmpty(authnResult.getUserId())) {
				userId = authnResult.getUserId();
			} else if (authnResult.getAuthenticatedUser() != null) {
				userId = authnResult.getAuthenticatedUser().getName();
			}
		}
		return super.commit();
	}

}
