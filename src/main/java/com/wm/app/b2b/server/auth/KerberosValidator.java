package com.wm.app.b2b.server.auth;

import com.wm.util.Values;

import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Accepts the Kerberos (or SPNEGO) ticket of a "negotiate" request. The server's own service
 * principal logs in through the JAAS login context named by the listener's kerberos setting
 * "jaasContext" (default IS_KERBEROS_INBOUND, e.g. a Krb5LoginModule with a keytab); the setting
 * "servicePrincipal" names the principal when the context holds several.
 */
public class KerberosValidator {

	public static final String DEFAULT_JAAS_CONTEXT = "IS_KERBEROS_INBOUND";
	/** The sharedState key under which the accepted context's delegated credential is left, if any. */
	public static final String DELEGATED_CREDENTIAL = "is.kerberos.delegatedCredential";

	private static final KerberosValidator INSTANCE = new KerberosValidator();

	private KerberosValidator() {
	}

	public static KerberosValidator instance() {
		return INSTANCE;
	}

	/** The client principal that the ticket proves; a ticket that does not verify throws. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public KerberosPrincipal validate(final byte[] ticket, Values settings, final Map sharedState) throws Exception {
		String jaasContext = settings == null ? null : settings.getString("jaasContext");
		final String spn = settings == null ? null : settings.getString("servicePrincipal");
		LoginContext lc = new LoginContext(jaasContext == null || jaasContext.isEmpty() ? DEFAULT_JAAS_CONTEXT : jaasContext);
		lc.login();
		try {
			return Subject.doAs(lc.getSubject(), (PrivilegedExceptionAction<KerberosPrincipal>) () -> {
				GSSManager manager = GSSManager.getInstance();
				Oid[] mechs = { new Oid("1.2.840.113554.1.2.2"), new Oid("1.3.6.1.5.5.2") };
				GSSName service = spn == null || spn.isEmpty() ? null : manager.createName(spn, GSSName.NT_USER_NAME);
				GSSCredential serverCred = manager.createCredential(service, GSSCredential.INDEFINITE_LIFETIME,
						mechs, GSSCredential.ACCEPT_ONLY);
				GSSContext context = manager.createContext(serverCred);
				try {
					context.acceptSecContext(ticket, 0, ticket.length);
					if (!context.isEstablished()) {
						throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "The ticket needs another round trip");
					}
					if (sharedState != null && context.getCredDelegState()) {
						sharedState.put(DELEGATED_CREDENTIAL, context.getDelegCred());
					}
					return new KerberosPrincipal(context.getSrcName().toString());
				} finally {
					context.dispose();
				}
			});
		} catch (java.security.PrivilegedActionException e) {
			throw e.getException();
		} finally {
			lc.logout();
		}
	}
}
