package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.SINUtils;
import com.wm.app.b2b.server.auth.AuthnResult;
import com.wm.app.b2b.server.auth.ISUserPrincipal;

import javax.security.auth.login.LoginException;

/**
 * Base for the IS login modules: subclasses set userId (and optionally authnResult) in
 * authenticate, and commit turns them into principals on the subject.
 */
public abstract class AbstractLoginModule extends SagAbstractLoginModule {
	
	/**
	 * Set by the subclass during authentication
	 */
	protected String userId;
	protected AuthnResult authnResult;

	/**
	 * Method to abort the authentication process.
	 * Unsets anything set during authentication.
	 */
	public boolean abort() throws LoginException {
		userId = null;
		authnResult = null;
		return true;
	}
	
	/**
	 * Common implementation of commit:
	 * override only if you have to do additional work before or after the common commit
	 * Creates or finds a SagUserPrincipal for the authenticated user.
	 */
	@Override
	public boolean commit() throws LoginException {
		if (userId != null) {
			// Forced to "true" so the superclass commit runs its principal handling; the
			// SagUserPrincipal itself is created or reused below.
			createUserPrincipal = "true";	// hard-coded since it is handled in next lines
			super.commit();
			// Create/find the SagUserPrincipal
			SagUserPrincipal sagUserPrincipal = null;
			// Reuse an existing SagUserPrincipal rather than adding a second one when another
			// module already committed one.
			if (subject.getPrincipals(SagUserPrincipal.class).isEmpty()) {
				sagUserPrincipal = new SagUserPrincipal();
				sagUserPrincipal.setAuthenticated(true);
				sagUserPrincipal.setName(userId);
				subject.getPrincipals().add(sagUserPrincipal);
			} else {
				SagUserPrincipal[] principals = SINUtils.getSagUserPrincipals(subject);
				if (principals != null && principals.length > 0) {
					sagUserPrincipal = principals[0];
				}
			}
			// If we have the results of the authentication, use it to create an ISUserPrincipal
			if (authnResult != null) {
				// sagUserPrincipal may still be null here if SINUtils returned no principals
				// despite a non-empty set.
				ISUserPrincipal isUserPrincipal = new ISUserPrincipal(authnResult, sagUserPrincipal);
				subject.getPrincipals().add(isUserPrincipal);
			}
			return true;
		}
		// No userId means this module did not authenticate, so it contributes nothing to the
		// subject.
		return false;
	}
	
	/**
	 * Common implementation of logout:
	 * override only if you have something specific to undo
	 * 
	 */
	public boolean logout() throws LoginException {
		userId = null;
		authnResult = null;
		return true;
	}
	
	/**
	 * Resets the variables used by the instance.
	 */
	protected void initConfiguration() {
		userId = null;
		authnResult = null;
	}
	
	/**
	 * Returns false when any listed sharedState key holds "true", meaning an earlier module in the
	 * same login already succeeded; null or empty keys always allow authentication.
	 */
	protected boolean continueWithAuthentication(String[] statusKeys) {
		boolean retVal = true;
		if (statusKeys == null || statusKeys.length == 0) {
			return retVal;
		}
		for (String key : statusKeys) {
			String status = (String)sharedState.get(key);
			// If the login in one of these login modules have already completed successfully 
			// before this invocation then return back so that there will not be
			// multiple authentication requests happening.
			if ((status != null) && status.equals("true")) {
				retVal = false;
				break;
			}
		} 
		return retVal;
	}


}
