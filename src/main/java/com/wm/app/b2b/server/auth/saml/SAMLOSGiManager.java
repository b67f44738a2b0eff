/*
 * Defines the operations callers use to validate SAML assertions, generate them for a subject with
 * optional roles, attributes and options, and turn an assertion into a token object. The static
 * factory hides which of two implementations serves these calls.
 */
package com.wm.app.b2b.server.auth.saml;

import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;

import java.util.Map;

public abstract class SAMLOSGiManager {
	public static SAMLOSGiManager instance() throws ServiceException {
		// The server mode is checked on every call and the result is not cached here, so callers
		// get the implementation matching the mode at that moment.
		return Server.isMicroservicesContainer() ? SAML2ManagerImpl.instance() : SAML2OSGiManagerImpl.instance();
	}

	public abstract InternalSecurityTokenService getSamlService() throws ServiceException;

	public abstract String validateAssertion(String assertion) throws Exception;

	public abstract String generateAssertion(String subject) throws Exception;

	public abstract String generateAssertion(String subject, Map<String, String> attributes, Map<String, String> options)
			throws Exception;

	public abstract String generateAssertion(String subject, String[] roles, Map<String, String> attributes, Map<String, String> options)
			throws Exception;

	public abstract SagSecurityToken getSagSecurityToken(String assertion) throws ServiceException, SagGeneralSecurityException;

	public abstract void close();
}
