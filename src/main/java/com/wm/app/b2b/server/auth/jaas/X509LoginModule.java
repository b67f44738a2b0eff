package com.wm.app.b2b.server.auth.jaas;

import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.CertificateManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.X509Token;
import com.wm.util.JournalLogger;

import java.security.cert.X509Certificate;

import javax.security.auth.login.LoginException;

/**
 * Authenticates by the client certificate chain, using the leaf certificate.
 */
public class X509LoginModule extends AbstractLoginModule {

	@Override
	protected boolean authenticate(SagCredentials userCreds) throws LoginException {
		X509Certificate[] chain=userCreds.getX509CertChain();
		if(chain != null && chain.length > 0) {
			
			if (JournalLogger.isLogEnabled(12, 8)) { // build the cert key only when trace logging is enabled
				String certKey = getCertKey(chain[0]);
                AuthenticationManager.logTrace("X509LM: Entering auth for cert : " + certKey);
			}
			
			// The "x509validationFailed" option means the chain failed validation earlier, and
			// this module rejects it.
			String validationFailed = (String)options.get("x509validationFailed");
			if(validationFailed != null && "true".equals(validationFailed)) {
				JournalLogger.logInfo(15, 12); 
				return false;
			}
			
			//check it against the certificate registry
			User user = CertificateManager.getMapping(chain[0]);
			
			if (user != null) {
				userId = user.getName();
				userCreds.setUserName(user.getName());
	            AuthenticationManager.logTrace("X509LM: CertificateMgr resolved this cert to user: " + user.getSourceName());
			}
			else {
				JournalLogger.logDebugPlus(4, 46, 12);
			}

			//If cert does not map to user, use to check if there is a PAM handler.
			//If not, we get null uname and the user will not be authenticated
			if(userId == null){							
				if(AuthenticationManager.isPAMused()){	
					X509Token token = new X509Token(userCreds.getX509CertChain());
					// The handler is chosen by token type; without one the login fails.
					com.wm.security.auth.Module module = AuthenticationManager.getAuthenticationModule( token.getType() );
					if (module == null) {
						JournalLogger.logDebugPlus(
							4,48,12);
						return false;	
					}
					String username = module.processToken(token);							
					if(username== null){
						JournalLogger.logDebugPlus(
							4,49,12);
						return false;
					}
					else{
						userId = username;
						userCreds.setUserName(userId);
						JournalLogger.log(13, 12, 8, userId); 
						return true;
					}
				}
				else{
					return false;
				}
			}
			return true;
		}
		JournalLogger.logDebugPlus(4,47,12);
		return false;
	}

	/**
	 * Helper method for creating descriptive string representing a cert in 
	 * a consistent format. Used in trace methods. 
	 * 
	 * @param cert
	 * @return cert descriptor string or null
	*/

	private String getCertKey(X509Certificate cert) {

		// Returns null rather than throwing when no certificate is passed.
		if(cert == null) return null;

		StringBuilder sb = new StringBuilder();
		sb.append("(SubjectDN=");
		sb.append(cert.getSubjectDN().toString());
		sb.append(") (IssuerDN="); 
		sb.append(cert.getIssuerDN().toString()); 
		sb.append(") (SerialNumber="); 
		sb.append(cert.getSerialNumber().toString());
		sb.append(")");

		return sb.toString();
	}
}
