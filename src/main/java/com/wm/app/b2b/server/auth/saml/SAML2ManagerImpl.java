/*
 * Builds one SAML 2.0 assertion engine from the server's truststore properties and exposes it
 * through a lazily created singleton manager that validates and issues assertions. The engine sits
 * in a static volatile field shared by every manager object, and it is built only while that field
 * is still null. Each public operation first checks the initialized flag, then delegates to the
 * engine returned by getSamlService. close clears the singleton and the flag but leaves the engine
 * field set, so the next instance() call wraps a new manager around the same engine.
 */
package com.wm.app.b2b.server.auth.saml;

import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.identity.util.SynchronizedPassiveExpiringCache;
import com.zallador.security.idp.saml2.SAML2AssertionEngine;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.talrero.deployer.common.cipher.CipherUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.Map;

/**
 * Standalone SAML service (manager) implementation for SAML 2.0
 * 
 */
public class SAML2ManagerImpl  extends SAMLOSGiManager {

	/**
	 * Singleton reference, replaced only inside the synchronized instance method and reset to null
	 * by close.
	 */
	private static SAML2ManagerImpl instance=null;
	/**
	 * Set only after init finishes; every operation refuses to run while it is false, which is
	 * also the state close leaves behind.
	 */
	private boolean initialized = false;

	public static final String ASSERTION_SKEW_PERIOD = "watt.security.saml.assertion.skew";
	public static final String TRUSTSTORE_PATH = "watt.security.saml.truststore.location";
	public static final String TRUSTSTORE_PASS = "watt.security.saml.truststore.password";
	public static final String TRUSTSTORE_KEY_ALIAS = "watt.security.saml.truststore.keyalias";
	public static final String TRUSTSTORE_TYPE = "watt.security.saml.truststore.type";

	private static volatile InternalSecurityTokenService SAML_ENGINE;

	private SAML2ManagerImpl() {
	}

	/**
	 * Support for lazy instantiation
	 * @return
	 * @throws ServiceException
	 */
	public static synchronized SAML2ManagerImpl instance() throws ServiceException {
		// Rebuilds when there is no manager or the current one was closed; because the field is
		// assigned only after init returns, a failing init propagates its ServiceException and
		// leaves the previous reference unchanged.
		SAML2ManagerImpl current = instance;
		if (current == null || !current.initialized) {
			current = new SAML2ManagerImpl();
			current.init();
			instance = current;
		}
		return current;
	}
	private void init () throws ServiceException {
		standaloneSAMLEngine();
		initialized = true;
	}
	private void standaloneSAMLEngine() throws ServiceException{
		// Once the engine is set it survives close, so a later init skips all the property loading
		// below.
		if (SAML_ENGINE == null){
			// Load and setup properties
			File trustStorePath = getFileProperty(TRUSTSTORE_PATH);
			String trustStoreType = Config.getProperty(TRUSTSTORE_TYPE);
			// A char array of the stored or decrypted value, or null when the property is unset.
			char[] trustStorePassword = decryptProperty(TRUSTSTORE_PASS);
			String trustStoreCertAlias = Config.getProperty(TRUSTSTORE_KEY_ALIAS);
			// 2*60*1000 evaluates to 120000, the expiry argument of the cache handed to the
			// engine.
			SynchronizedPassiveExpiringCache cache = new SynchronizedPassiveExpiringCache(2*60*1000);
			// The skew is 30 when the property is absent.
			int skewDelay = Config.getIntProperty(30, ASSERTION_SKEW_PERIOD);

			//Create TokenService
			try {
				// Only truststore settings are supplied: every keystore argument is null, both
				// creation and confirm delays are 0, and the skew comes last.
				SAML_ENGINE = new SAML2AssertionEngine(
					null,//String issuerName, 
					null,//String keyStoreType, 
					null,//char[] keyStorePassword, 
					null,//String keyAlias, 
					null,//File keyStorePath,
					trustStorePath, 
					trustStoreType,
					trustStorePassword, 
					trustStoreCertAlias, 
					cache,
					0,//long creationDelay,
					0,//long confirmDelay
					skewDelay);//long skewDelay
			} catch (SagGeneralSecurityException e){
				// Wraps the engine's security failure as message 12.71 with the original message
				// as its argument.
				throw new ServiceException (B2BServMsgBundle.class,"12.71","",  e, new Object[] {e.getMessage()});
			}
		}
	}
	
	/**
	 * Retrieves a File property given the key
	 * @param key property key
	 * @return File property
	 */
	private File getFileProperty(String key) {
		String propValue = Config.getProperty(key);
		// The property must be set, because new File throws NullPointerException for a null path.
		File file = new File(propValue);

		if (!file.isAbsolute())
			file = new File(propValue);
		
		return file;
	}

	/**
	 * Retrieves a property given the key, parses it and decrypts it if it is 
	 * encrypted.
	 * @param key
	 * @return
	 * @throws ServiceException 
	 */
	private char[] decryptProperty(String key) throws ServiceException {
		String propValue = Config.getProperty(key);
		
		// A null value skips decryption, and a value not recognized as encrypted is returned as
		// stored.
		if (propValue != null && CipherUtil.isEncrypted(propValue)) {
			try {
				propValue = CipherUtil.decrypt(propValue);
			} catch (Exception e) {
				// Any decrypt failure, checked or unchecked, surfaces as a ServiceException
				// wrapping the cause.
				throw new ServiceException (e);
			}
		}
		
		return propValue != null ? propValue.toCharArray() : null;
	}
	@Override
	public InternalSecurityTokenService getSamlService() throws ServiceException {
		// Returns the shared engine without checking initialized; it stays null until an init has
		// succeeded.
		return SAML_ENGINE;
	}
	/**
	 * Validates the assertion and returns the user name it identifies
	 * @param assertion
	 * @return
	 * @throws Exception
	 */
	@Override
	public String validateAssertion(String assertion) throws Exception {
		if( !initialized )
			throw new ServiceException (B2BServMsgBundle.class,"12.71");
		JournalLogger.logDebugPlus(37, 12, assertion);
		// A null token yields a null result; otherwise the plain principal name is returned, not a
		// qualified one.
		SagSecurityToken token = getSamlService().parseAssertion(assertion);
		JournalLogger.logDebugPlus(38, 12, token);
		if (token != null) {
			JournalLogger.logDebugPlus(39, 12, token.getSagUserPrincipal().getName());
			return token.getSagUserPrincipal().getName();
		}
		return null;
	}

	@Override
	public String generateAssertion(String userId) throws Exception {
		if( !initialized )
			throw new ServiceException (B2BServMsgBundle.class,"12.71");
		// Issues with an empty groups array.
		return getSamlService().issueAssertion(userId, new String[0]);
		
	}

	@Override
	public String generateAssertion(String userId, Map<String, String> roles, Map<String, String> attributes) throws Exception {
		if( !initialized )
			throw new ServiceException (B2BServMsgBundle.class,"12.71");
		return getSamlService().issueAssertion(userId, new String[0], roles, attributes);
	}
	@Override
	public String generateAssertion(String userId, String[] groups, Map<String, String> roles, Map<String, String> attributes) throws Exception {
		
		if( !initialized )
			throw new ServiceException (B2BServMsgBundle.class,"12.71");
		// A null groups array becomes an empty one, so the engine never receives null groups.
		return getSamlService().issueAssertion(userId, groups==null?new String[0]:groups, roles, attributes);
	}
	@Override
	public SagSecurityToken getSagSecurityToken(String assertion) throws ServiceException, SagGeneralSecurityException {
		if( !initialized )
			throw new ServiceException (B2BServMsgBundle.class,"12.71");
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
			// The failure message and stack trace go to the debug log, then the same exception is
			// rethrown unchanged.
			JournalLogger.logDebugPlus(9999, 12, sgsE.getLocalizedMessage());
			JournalLogger.logDebugPlus(9999, 12, sgsE.getStackTrace());
			throw sgsE;
		}
	}
	
	@Override
	public void close() {
		// Only the singleton and the flag are reset; the shared engine stays built.
		instance=null;
		initialized=false;
	}

}
