package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.KerberosValidator;
import com.wm.util.JournalLogger;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginException;

/**
 * Handles "negotiate" requests carrying a Kerberos ticket.
 */
public class KerberosLoginModule extends AbstractLoginModule {
	
	//flag to indicate if the login module should parse the resolved kerberos principal
	boolean parseKerberosPrincipal = false;
	//flag to indicate if the resolved kerberos principal should be used.
	boolean useISKerberosPrincipal = false;

	/**
	 * Authenticates a "negotiate" request by validating its Kerberos ticket.
	 */ 
	public boolean authenticate(SagCredentials userCreds) throws LoginException {
		String username = userCreds.getUserName();
		if(username == null || username.length() == 0) {
			return false;
		}
		
		// Only the exact lowercase username "negotiate" is accepted.
		if(!"negotiate".equals(username)) {
			return false;
		}		
		if(!(userCreds instanceof ISCredentials)) {
			return false;
		}
		
		ISCredentials isCreds = (ISCredentials)userCreds;
		byte[] ticket = isCreds.getKerberosTicket();
				
		if(ticket == null) {
			return false;
		}
		
		KerberosPrincipal principal = null;
		
		try {
			// Validation errors become LoginException, so the login fails rather than falling
			// through to another result.
			principal = KerberosValidator.instance().validate(ticket, isCreds.getKerberosSettings(), sharedState);
		}catch(Exception e) {
			e.printStackTrace();
			throw new LoginException(e.getMessage());
		}	
		JournalLogger.logDebugPlus(9999, 12, "*** Kerberos ticket resolved to principal : " + (principal == null ? "NULL" : principal.getName()));
		if (principal != null) {
			// The principal is left in sharedState for later modules and its name becomes the userId.
			sharedState.put( "is.kerberos.principal", principal );
			String name = principal.getName();
			if (parseKerberosPrincipal) {
				int at = name.indexOf('@');
				if (at > 0) {
					name = name.substring(0, at);
				}
			}
			userId = name;
			return true;
		}
		return false;
	}
	
	
	@Override
	public void initConfiguration() {
		
		String parseFlag = (String)options.get("parse_kerberos_principal");
		// Values other than "true" or "false" leave the current flag unchanged.
		if ("false".equalsIgnoreCase(parseFlag)) {
			this.parseKerberosPrincipal = false;
		} else if ("true".equalsIgnoreCase(parseFlag)) {
			this.parseKerberosPrincipal = true;
		}
	}
}
