package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.login.LoginException;

/**
 * Login module that, only in ILive mode, trades the caller's user name and password for a SAML
 * assertion from a REST endpoint and authenticates from the resulting token.
 */
public class SamlILiveCredentialAuthLoginModule extends AbstractLoginModule{

	protected static final String IS_SAML_ILIVE_CREDENTIAL_AUTH_LM_SUCCESS="IS_SamlILiveCredentialAuthLoginModule_Success";
	public static final String ILIVE_AUTH_SAML_REST_URL = "watt.server.ilive.auth.saml.RESTURL";

	private SagSecurityToken token = null;
	
	/**
	 * Ordinarily, a login module only calls super.commit() if it successfully authenticates
	 * the user. If that's the case, the credentials object is updated with the user name.
	 * In this particular case, the user name we want isn't known until we process the SAML
	 * assertion. So we keep the token here and set its user name in the credentials
	 * in the commit phase. If things don't go that well, we don't provide a user name.
	 */
	@Override
	public boolean commit() throws LoginException {
		// The token is set by authenticate only when an assertion was fetched and parsed, so a
		// failed or skipped authenticate leaves it null and commit returns false.
		if(token != null) {
			User user = SamlILiveAuthUtil.addUser(token);
			if( user != null) {
				userId = user.getName();
				// Assumes the shared state already holds the SagCredentials under this key; a
				// missing entry would throw here.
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
		
		//If server is NOT running in ILive mode,  similar logic is considered by
		//SamlOSGiLoginModule to validate SamlAssertion which is part of ISCredentials
		
		if(!Server.inILive())
			return false;
		
		boolean retVal = false;
		// Skips this module when basic or delegated SAML authentication already succeeded earlier
		// in the realm, so a user is not authenticated twice.
		if(continueWithAuthentication(new String[]{"IS_BasicLoginModule_Success","IS_SamlILiveDelegatedAuthLoginModule_Success"}) == false) {
			return false;
		}
		
		//Get the username and password from the userCreds 
		// required to generate SAMLAssertion from sync REST call
		boolean userPresent = true;
		boolean passwordPresent = true;
		String username = userCreds.getUserName();
		if((username == null) || username.length() == 0) {
			userPresent = false;
		}
			
		String password = null;
		if(userCreds.getPassword() == null) {
			passwordPresent = false;
		} else
			password = new String(userCreds.getPassword());
		
		if((password == null) || password.length() == 0) {
			passwordPresent = false;
		}
			
		//if valid username and password then do the authentication
		if(userPresent && passwordPresent){
			String url = getILiveSAMLRESTURL();
			// The endpoint comes from a system property; an unset, empty or blank value makes this
			// module decline rather than fail.
			if(url != null && !url.isEmpty() && !url.trim().isEmpty()) {
				String samlAssertion = RESTClient.getSAMLAssertion(url, username, password);
				if(samlAssertion != null){
					try {
						SAMLOSGiManager manager = SAMLOSGiManager.instance();
						// The token is cleared again if the tenant or user checks below fail, so
						// commit does not add a user from it.
						token = manager.getSagSecurityToken(samlAssertion);
						String tenantID = SamlILiveAuthUtil.getTenantID(token);
						String userName = SamlILiveAuthUtil.getUserPrincipalName(token);

						// A token without a tenant ID or user principal name does not count as a
						// success, though no exception is raised.
						if (tenantID != null && !tenantID.isEmpty() && userName != null) {
							retVal = true;
							JournalLogger.log(9, 12, 6, userName);
							// Marks success in the shared state so later modules that check this
							// key skip their own authentication.
							sharedState.put(IS_SAML_ILIVE_CREDENTIAL_AUTH_LM_SUCCESS,
									"true");
						} else {
							token = null;
						}
					} catch (Exception e) {
						JournalLogger.logError(12, 12, userId,e);
						userId = null;
						// Parsing failures abort the whole login instead of just returning false.
						throw new LoginException(e.getLocalizedMessage());
					}
				}
				return retVal;
			}
			return false;
		}
		return false;
	}
	
	private static String getILiveSAMLRESTURL() {
		return System.getProperty(ILIVE_AUTH_SAML_REST_URL);
	}
	/**
	 * Fetches an assertion with an HTTP GET using the caller's user name and password; it returns
	 * null rather than throwing on any failure.
	 */
	public static class RESTClient {
		private static final String APPLICATION_JSON = "application/json";
		private static final String ASSERTION = "assertion";
		/**
		 * Status is compared as a string from the response header, so only 200, 201 and 202 count
		 * as success.
		 */
		private static final List<String> HTTP_STATUS_OK_LIST = Arrays.asList("200","201","202");

		public static String getSAMLAssertion(String url, String username, String password) {
			HttpContext ctx = new HttpContext(username,password);
			ctx.setRequestHeader("Accept", APPLICATION_JSON);
			ctx.setConnectionContext(new Values());
			
			String assertion = null;
			try {
				IDataJSONCoder jsonCoder = new IDataJSONCoder(); 
				InputStream is = ctx.get(url);
				byte[]	outArray	= Streams.readFully(is);
				HttpHeader httpHeader = ctx.getResponseHeader();
				// Without a response header the status cannot be checked, so the body is
				// discarded.
				if(httpHeader == null)
					return assertion;
				Values header = httpHeader.getValues();

				String responseStatus = header.getString("status");
				String statusMessage = header.getString("statusMessage");

				if(HTTP_STATUS_OK_LIST.contains(responseStatus)) {
					IData outParams = jsonCoder.decodeFromBytes(outArray);
					// Expects a JSON body with a top-level "assertion" field; a missing field
					// yields null.
					assertion = ValuesEmulator.getString(outParams, ASSERTION);
				} else {
					JournalLogger.logError(44, 12, url, statusMessage);
				}
			}catch (Exception e) {
				JournalLogger.logError(44, 12, url, e.getLocalizedMessage());
			}finally {
				if(ctx != null)
					ctx.close();
			}
			return assertion;
		}
	}
}
