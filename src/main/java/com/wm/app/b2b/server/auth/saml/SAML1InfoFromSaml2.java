/*
 * Builds a SAMLInfo from a SAML 1 assertion object. The constructor copies the issuer, the
 * validity times in epoch milliseconds, the ID, the signed flag and the issue instant, then reads
 * the first subject statement's confirmation method, certificates and name identifier. A failure
 * while reading these fields is stored with setException and not thrown, so callers check
 * getException before using the fields. verify and verifyTrust later use the kept assertion and a
 * certificate looked up in the key stores by alias.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.security.keystore.ISKeyStoreManager;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.opensaml.saml1.core.Assertion;
import org.opensaml.saml1.core.Conditions;
import org.opensaml.saml1.core.NameIdentifier;
import org.opensaml.saml1.core.Subject;
import org.opensaml.saml1.core.SubjectConfirmation;
import org.opensaml.saml1.core.SubjectStatement;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;

/**
 * Reads a SAML 1.x Assertion (in the object model of the SAML 2 library) into the SAMLInfo
 * fields when it is made. The subject comes from the first subject statement; without a name
 * identifier the default user name is taken. Failures are kept through setException.
 */
public class SAML1InfoFromSaml2 extends SAMLInfo {

	public static final String CONFIRM_METHOD_HOLDER_OF_KEY = "urn:oasis:names:tc:SAML:1.0:cm:holder-of-key";
	public static final String CONFIRM_METHOD_SENDER_VOUCHES = "urn:oasis:names:tc:SAML:1.0:cm:sender-vouches";
	public static final String CONFIRM_METHOD_BEARER = "urn:oasis:names:tc:SAML:1.0:cm:bearer";

	private final Assertion assertion;

	public SAML1InfoFromSaml2(Object samlObject, String defaultUserName) throws LoginException {
		super(samlObject);
		// Only a saml1 Assertion passes; the superclass constructor has already refused null.
		if (!(samlObject instanceof Assertion)) {
			throw new LoginException("Not a SAML 1 assertion");
		}
		assertion = (Assertion) samlObject;
		try {
			setIssuerName(assertion.getIssuer());
			Conditions cond = assertion.getConditions();
			if (cond != null) {
				// A missing bound is left null instead of a time.
				setNotBefore(cond.getNotBefore() != null ? cond.getNotBefore().getMillis() : null);
				setNotOnOrAfter(cond.getNotOnOrAfter() != null ? cond.getNotOnOrAfter().getMillis() : null);
			}
			setAssertionID(assertion.getID());
			setSigned(assertion.isSigned());
			if (assertion.getIssueInstant() != null) {
				setIssueInstant(assertion.getIssueInstant().getMillis());
			}
			Subject subject = null;
			List<SubjectStatement> statements = assertion.getSubjectStatements();
			// Only the first subject statement is read; any later ones are ignored.
			if (statements != null && !statements.isEmpty()) {
				subject = statements.get(0).getSubject();
			}
			// The default is set before the subject is read, so it stands whenever no name
			// identifier with a value is found.
			setUsername(defaultUserName);
			if (subject != null) {
				SubjectConfirmation sc = subject.getSubjectConfirmation();
				if (sc != null && !sc.getConfirmationMethods().isEmpty()) {
					// Only the first listed confirmation method counts.
					String confMethod = sc.getConfirmationMethods().get(0).getConfirmationMethod();
					setConfirmationMethod(confMethod);
					if (CONFIRM_METHOD_HOLDER_OF_KEY.equals(confMethod)) {
						setMethodType(METHOD.HOK);
						if (sc.getKeyInfo() != null) {
							// Holder-of-key without KeyInfo leaves the certificates null.
							List<X509Certificate> certs = KeyInfoHelper.getCertificates(sc.getKeyInfo());
							setCerts(certs.toArray(new X509Certificate[0]));
						}
					} else if (CONFIRM_METHOD_SENDER_VOUCHES.equals(confMethod)) {
						setMethodType(METHOD.SV);
					} else if (CONFIRM_METHOD_BEARER.equals(confMethod)) {
						setMethodType(METHOD.BEARER);
					} else {
						// This is thrown inside the try, so it is stored through setException and
						// the name identifier is never read, leaving the default user name.
						throw new LoginException("SAML Confirmation method " + confMethod + " is not supported.");
					}
				}
				NameIdentifier nameId = subject.getNameIdentifier();
				if (nameId != null && nameId.getNameIdentifier() != null) {
					setNameQualifier(nameId.getNameQualifier());
					setNameIdFormat(nameId.getFormat());
					setUsername(nameId.getNameIdentifier());
				}
			}
		} catch (Exception ex) {
			setException(ex);
		}
	}

	/** Checks the signature against the certificate stored under the aliases. */
	@Override
	public void verify(String truststoreAlias, String certAlias) throws Exception {
		// SignatureValidator throws when the signature does not check out against this
		// certificate, and the cast expects an X.509 entry.
		Certificate cert = ISKeyStoreManager.getInstance().getCertifcate(truststoreAlias, certAlias);
		BasicX509Credential cred = new BasicX509Credential();
		cred.setEntityCertificate((X509Certificate) cert);
		new SignatureValidator(cred).validate(assertion.getSignature());
	}

	/** Whether the signature carries the certificate stored under the aliases. */
	@Override
	public boolean verifyTrust(String truststoreAlias, String certAlias) throws Exception {
		Signature signature = assertion.getSignature();
		// With no alias, no signature or no KeyInfo, the answer is false without touching the key
		// store.
		if (truststoreAlias == null || signature == null || signature.getKeyInfo() == null) {
			return false;
		}
		Certificate trusted = ISKeyStoreManager.getInstance().getCertifcate(truststoreAlias, certAlias);
		List<X509Certificate> certs = KeyInfoHelper.getCertificates(signature.getKeyInfo());
		if (trusted == null || certs.isEmpty()) {
			return false;
		}
		// Only the first certificate in the signature's KeyInfo is compared with the trusted one.
		return SamlUtils.compareCerts((X509Certificate) trusted, certs.get(0));
	}
}
