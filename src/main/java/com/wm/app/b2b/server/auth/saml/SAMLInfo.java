package com.wm.app.b2b.server.auth.saml;

import java.security.cert.X509Certificate;

import javax.security.auth.login.LoginException;

/**
 * What a login module needs from a SAML assertion of either version: issuer, validity times,
 * subject confirmation method, subject name or certificates, one attribute, and a failure met
 * while reading it. The subclasses read the assertion and check its signature.
 */
public abstract class SAMLInfo {

	/** The subject confirmation methods: holder-of-key, sender-vouches, bearer. */
	public enum METHOD { HOK, SV, BEARER }

	protected Object samlObject;

	private String issuerName;
	private Long notBefore;
	private Long notOnOrAfter;
	private String assertionID;
	private boolean signed;
	private Long issueInstant;
	private String confirmationMethod;
	private METHOD methodType;
	private String nameQualifier;
	private String nameIdFormat;
	private String username;
	private X509Certificate[] certs;
	private String attribName;
	private String attribValue;
	private Exception exception;

	public SAMLInfo(Object samlObject) throws LoginException {
		if (samlObject == null) {
			throw new LoginException("No SAML assertion");
		}
		this.samlObject = samlObject;
	}

	/** Checks the assertion's signature with the certificate of the trust store. */
	public abstract void verify(String truststoreAlias, String certAlias) throws Exception;

	/** Whether the assertion's signer is the certificate of the trust store. */
	public abstract boolean verifyTrust(String truststoreAlias, String certAlias) throws Exception;

	public String getIssuerName() { return issuerName; }
	public void setIssuerName(String issuerName) { this.issuerName = issuerName; }
	public Long getNotBefore() { return notBefore; }
	public void setNotBefore(Long notBefore) { this.notBefore = notBefore; }
	public Long getNotOnOrAfter() { return notOnOrAfter; }
	public void setNotOnOrAfter(Long notOnOrAfter) { this.notOnOrAfter = notOnOrAfter; }
	public String getAssertionID() { return assertionID; }
	public void setAssertionID(String assertionID) { this.assertionID = assertionID; }
	public boolean isSigned() { return signed; }
	public void setSigned(boolean signed) { this.signed = signed; }
	public Long getIssueInstant() { return issueInstant; }
	public void setIssueInstant(long issueInstant) { this.issueInstant = issueInstant; }
	public String getConfirmationMethod() { return confirmationMethod; }
	public void setConfirmationMethod(String confirmationMethod) { this.confirmationMethod = confirmationMethod; }
	public METHOD getMethodType() { return methodType; }
	public void setMethodType(METHOD methodType) { this.methodType = methodType; }
	public String getNameQualifier() { return nameQualifier; }
	public void setNameQualifier(String nameQualifier) { this.nameQualifier = nameQualifier; }
	public String getNameIdFormat() { return nameIdFormat; }
	public void setNameIdFormat(String nameIdFormat) { this.nameIdFormat = nameIdFormat; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public X509Certificate[] getCerts() { return certs; }
	public void setCerts(X509Certificate[] certs) { this.certs = certs; }
	public String getAttribName() { return attribName; }
	public void setAttribName(String attribName) { this.attribName = attribName; }
	public String getAttribValue() { return attribValue; }
	public void setAttribValue(String attribValue) { this.attribValue = attribValue; }
	public Exception getException() { return exception; }
	public void setException(Exception exception) { this.exception = exception; }
}
