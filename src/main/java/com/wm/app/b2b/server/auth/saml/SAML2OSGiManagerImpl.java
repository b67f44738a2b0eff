/*
 * Obtains the SAML 2.0 token service from the OSGi service registry instead of building one, and
 * offers the same validate and issue operations as the standalone manager. init builds a filter
 * for services registered as InternalSecurityTokenService with samlVersion=2.0 and opens a
 * ServiceTracker on it. Every operation then checks initialized and asks the tracker for the
 * current service, so a service registered or removed later is seen on the next call. close stops
 * the tracker and clears the singleton, so the next instance() call starts a new tracker.
 */
package com.wm.app.b2b.server.auth.saml;

import com.zallador.is.osgi.OSGiServiceHelper;
import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.JournalLogger;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;

/**
 * OSGi specific SAML service (manager) implementation for SAML 2.0
 * 
 */
public class SAML2OSGiManagerImpl extends SAMLOSGiManager {

	/**
	 * LDAP-style filter requiring the service interface name as objectClass and a samlVersion
	 * property of 2.0.
	 */
	private static final String SAML_TOKEN_SERVICE_FILTER = String.format("(&(objectClass=%s)(samlVersion=2.0))", InternalSecurityTokenService.class.getName());
	private static SAML2OSGiManagerImpl instance=null;
	private ServiceTracker<InternalSecurityTokenService, InternalSecurityTokenService> samlTokenServiceTracker;
	private boolean initialized = false;

	/**
	 * Support for lazy instantiation
	 * @return
	 * @throws ServiceException
	 */
	public static synchronized SAMLOSGiManager instance() throws ServiceException {
		// Unlike the standalone manager, only a null reference triggers creation, so one manager
		// is kept until close clears it.
		if (instance == null) {
			instance = new SAML2OSGiManagerImpl();
			instance.init();
		}
		return instance;
	}
	private void init () throws ServiceException {
		BundleContext context = OSGiServiceHelper.getBundleContext();
		Filter filter;
		try {
			filter = context.createFilter(SAML_TOKEN_SERVICE_FILTER);
		} catch (InvalidSyntaxException e) {
			JournalLogger.logError(40, 12, e);
			// A syntax error in the filter is logged and reported as message 12.40.
			throw new ServiceException (B2BServMsgBundle.class,"12.40");
		}
		// With a null customizer the tracker keeps the matching service objects itself; open must
		// run before getService can return anything.
		samlTokenServiceTracker = new ServiceTracker<InternalSecurityTokenService, InternalSecurityTokenService>(
				context, filter, null);
		samlTokenServiceTracker.open();
		initialized = true;
	}
	@Override
	public InternalSecurityTokenService getSamlService() throws ServiceException {
		// Looked up on every call; when no matching service is registered the filter is logged and
		// 12.40 is thrown instead of returning null.
		InternalSecurityTokenService service = samlTokenServiceTracker.getService();
		if (service == null) {
			JournalLogger.logError(41, 12, new Object[] {SAML_TOKEN_SERVICE_FILTER});
			throw new ServiceException (B2BServMsgBundle.class,"12.40");
		}
		return service;
	}
	/**
	 * Validates the assertion and returns the qualified user name it identifies
	 * @param assertion
	 * @return
	 * @throws Exception
	 */
	@Override
	public String validateAssertion(String assertion) throws Exception {
		if( !initialized )
			throw new ServiceException (B2BServMsgBundle.class,"12.40");
		JournalLogger.logDebugPlus(37, 12, assertion);
		// Returns the principal's qualified name, whereas getSagSecurityToken logs only the plain
		// name.
		SagSecurityToken token = getSamlService().parseAssertion(assertion);
		JournalLogger.logDebugPlus(38, 12, token);
		if (token != null) {
			JournalLogger.logDebugPlus(39, 12, token.getSagUserPrincipal().getQualifiedName());
			return token.getSagUserPrincipal().getQualifiedName();
		}
		return null;
	}

	@Override
	public String generateAssertion(String userId) throws Exception {
		if( !initialized )
			throw new ServiceException (B2BServMsgBundle.class,"12.40");
		return getSamlService().issueAssertion(userId, new String[0]);
		
	}

	@Override
	public String generateAssertion(String userId, Map<String, String> roles, Map<String, String> attributes) throws Exception {
		if( !initialized )
			throw new ServiceException (B2BServMsgBundle.class,"12.40");
		return getSamlService().issueAssertion(userId, new String[0], roles, attributes);
	}
	@Override
	public String generateAssertion(String userId, String[] groups, Map<String, String> roles, Map<String, String> attributes) throws Exception {
		
		if( !initialized )
			throw new ServiceException (B2BServMsgBundle.class,"12.40");
		// A null groups array becomes an empty one before issuing.
		return getSamlService().issueAssertion(userId, groups==null?new String[0]:groups, roles, attributes);
	}
	@Override
	public SagSecurityToken getSagSecurityToken(String assertion) throws ServiceException, SagGeneralSecurityException {
		if( !initialized )
			throw new ServiceException (B2BServMsgBundle.class,"12.40");
		try {
			JournalLogger.logDebugPlus(37, 12, assertion);
			SagSecurityToken token = getSamlService().parseAssertion(assertion);
			JournalLogger.logDebugPlus(38, 12, token);

			if (token == null) {
				return null;
			} else {
				JournalLogger.logDebugPlus(39, 12, token.getSagUserPrincipal().getName());
			}
			return token;

		} catch (SagGeneralSecurityException sgsE) {
			// The message and stack trace go to the debug log, then the same exception is
			// rethrown.
			JournalLogger.logDebugPlus(9999, 12, sgsE.getLocalizedMessage());
			JournalLogger.logDebugPlus(9999, 12, sgsE.getStackTrace());
			throw sgsE;
		}
	}
	
	@Override
	public void close() {
		if (samlTokenServiceTracker != null) {
			// Closing stops tracking and releases the tracked service; the field is then nulled so
			// the closed tracker is not used again.
			samlTokenServiceTracker.close();
			samlTokenServiceTracker=null;
		}
		instance=null;
		initialized=false;
	}

}
