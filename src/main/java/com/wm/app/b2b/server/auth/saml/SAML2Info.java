/*
 * Turns a parsed SAML 2.0 Assertion into the identity and validity fields inherited from SAMLInfo,
 * and checks the assertion's signature. The constructor hands the raw object to the superclass.
 * process() then casts it and copies the issuer, validity window, ID, signed flag and issue
 * instant. It classifies the first subject confirmation method, takes either the NameID or the
 * key-info certificates, and reads one configured attribute value. Exceptions raised while
 * processing are stored through setException and not thrown. verify and verifyTrust read the
 * assertion field that process() sets, so process() must run first.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.rahas.impl.util.SAML2KeyInfo;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.X509Data;

public class SAML2Info extends SAMLInfo {

	/**
	 * Confirmation-method URIs that process() compares with the first SubjectConfirmation's
	 * method; any other value, or none, is rejected.
	 */
	public static final String CONFIRM_METHOD_HOLDER_OF_KEY= "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key";
	public static final String CONFIRM_METHOD_SENDER_VOUCHES = "urn:oasis:names:tc:SAML:2.0:cm:sender-vouches";
	public static final String CONFIRM_METHOD_BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
	public static final String NAMEID_FORMAT_TRANSIENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";

	/**
	 * Set only by process(), and only when the wrapped object is an Assertion; verify and
	 * verifyTrust dereference it without a check.
	 */
	private Assertion assertion = null;

	public SAML2Info(Object	samlObject) throws LoginException {
		super(samlObject);
	}

	public void process(){
		// For anything other than an Assertion, including null, no field is set and no exception
		// is recorded.
		if (samlObject != null && samlObject instanceof Assertion) { 
			try {
				assertion = (Assertion) samlObject;
				setIssuerName(assertion.getIssuer().getValue());
				Conditions cond = assertion.getConditions();
				// The validity window comes from Conditions when present; only without Conditions
				// does it fall back to the first SubjectConfirmationData. A missing bound is
				// stored as null, so Conditions carrying only NotOnOrAfter gives notBefore = null.
				if (cond != null) {
					setNotBefore(cond.getNotBefore() != null ? cond.getNotBefore().getMillis() : null);
					setNotOnOrAfter(cond.getNotOnOrAfter() != null ? cond.getNotOnOrAfter().getMillis() : null);
				} else {
					Subject sbj = assertion.getSubject();
					if (sbj != null) {
						List<SubjectConfirmation> subjectConfirmations = sbj.getSubjectConfirmations();
						if (subjectConfirmations != null && subjectConfirmations.size() > 0) {
							SubjectConfirmationData scd = subjectConfirmations.get(0).getSubjectConfirmationData();
							if (scd != null) {
								setNotBefore(scd.getNotBefore() != null ? scd.getNotBefore().getMillis() : null);
								setNotOnOrAfter(scd.getNotOnOrAfter() != null ? scd.getNotOnOrAfter().getMillis() : null);
							}
						}
					}
				}
				setAssertionID(assertion.getID());
				setSigned(assertion.isSigned());
				setIssueInstant(assertion.getIssueInstant().getMillis());
				Subject subject = assertion.getSubject();
				SubjectConfirmation subjConfirmation = null;
				String confMethod = null;
				if (subject != null) {
					List<SubjectConfirmation> subjConfirmations = subject.getSubjectConfirmations();
					if (subjConfirmations != null && subjConfirmations.size() > 0) {
						subjConfirmation = subjConfirmations.get(0);
					}
				}
				if (subjConfirmation != null) {
					confMethod = subjConfirmation.getMethod();
				}
				// A null or unknown method reaches the throw below, which the outer catch turns
				// into setException, so the caller sees it through the stored exception and
				// process() itself returns normally.
				setConfirmationMethod(confMethod);
				//validate if the Confirmation method is supported
				if (CONFIRM_METHOD_HOLDER_OF_KEY.equals(confMethod)) {
					setMethodType(METHOD.HOK);
				} else if (CONFIRM_METHOD_SENDER_VOUCHES.equals(confMethod)) {
					setMethodType(METHOD.SV);

				} else if (CONFIRM_METHOD_BEARER.equals(confMethod)) {
					setMethodType(METHOD.BEARER);
				} else {
					throw new LoginException ("SAML Confirmation method " + confMethod + " is not supported." );
				}
				// Sender-vouches and bearer take the user from the subject's NameID; holder-of-key
				// sets no username and takes certificates from the assertion's key info instead.
				if (getMethodType() == METHOD.SV || getMethodType() == METHOD.BEARER) {
					NameID nameID = subject.getNameID();
					setNameQualifier (nameID.getNameQualifier());
					setNameIdFormat(nameID.getFormat());
					setUsername(nameID.getValue());
				} else if (getMethodType() == METHOD.HOK) {
					//extract certificate
					try {
						// Any failure here is swallowed, so an assertion without usable key info
						// still finishes processing, with no certificates set.
						SAML2KeyInfo keyinfo = org.apache.rahas.impl.util.SAML2Utils.getSAML2KeyInfo(assertion, null, null);
						setCerts(keyinfo.getCerts());
					} catch (Exception e) {
						//ignore, certificates are left unset
					}
				}
				// The lookup runs only when an attribute name is configured; statements are
				// scanned in order and the first non-null value wins.
				if (getAttribName() != null) {
					
					List<AttributeStatement> attribStatements = assertion.getAttributeStatements();
					String attribValue = null;
					for (AttributeStatement attribStatement:attribStatements){
						attribValue = getAttributeValue(attribStatement.getAttributes());
						if (attribValue != null) {
							setAttribValue(attribValue);
							break;
						}
					}
				}
			} catch (Exception ex) {
				setException(ex);
			}
		}
	}

	/**
	 * Returns the text of the first value of the first attribute whose Name equals
	 * getAttribName(). An attribute with that name but no values is skipped and the search goes
	 * on. The value is read from its DOM node, so it includes the text of all descendants.
	 */
	private String getAttributeValue(List<Attribute> attributes) {
		for (Attribute attrib :attributes){
			if (attrib.getName().equals(getAttribName())){
				List<XMLObject> valueList = attrib.getAttributeValues();
				Iterator<XMLObject> it = valueList.iterator();
				if (it.hasNext()) {
					XMLObject xmlObj = it.next();
					return xmlObj.getDOM().getTextContent();
					
				}
			}
		}
		return null;
	}
	
	/**
	 * Looks up the certificate by truststore and alias, wraps it as a credential and validates the
	 * assertion's signature against it; success returns normally, and failure surfaces as the
	 * validator's exception.
	 */
	@Override
	public void verify(String truststoreAlias, String certAlias) throws Exception{
		X509Certificate cert = ISKeyStoreAccessorUtil.getCertifcate(truststoreAlias, certAlias);
		BasicX509Credential cred = new BasicX509Credential();
		cred.setEntityCertificate(cert);
		SignatureValidator validator = new SignatureValidator(cred);
		validator.validate(assertion.getSignature());
	}
	
	/**
	 * Compares the configured truststore certificate with the certificate embedded in the
	 * signature's KeyInfo through SamlUtils.compareCerts; it does not check the signature value.
	 * Returns false when no truststore alias is given or the assertion carries no signature.
	 */
	@Override
	public boolean verifyTrust(String truststoreAlias, String certAlias) throws Exception{
		X509Certificate cert1 = null, cert2 = null;
		Certificate certIS = null;
		if (truststoreAlias != null) {
			//trust saml assertion only if signed with the configured truststore certificate
			certIS = ISKeyStoreManager.getInstance().getCertifcate(truststoreAlias, certAlias);
			// Both sides are rebuilt as the same X509Certificate class before they are compared.
			cert1 = new iaik.x509.X509Certificate(certIS.getEncoded());
			Signature signature = assertion.getSignature();
			if (signature != null) {
				KeyInfo keyInfo = signature.getKeyInfo();
				// Only the first X509Data and its first certificate are considered; any further
				// certificates are ignored.
				X509Data x509Data = keyInfo.getX509Datas().iterator().next();
				org.opensaml.xml.signature.X509Certificate x509Certififate = x509Data.getX509Certificates().iterator().next();
				cert2 = new iaik.x509.X509Certificate(x509Certififate.getValue().getBytes());
				return SamlUtils.compareCerts(cert1, cert2);
			} else 
				return false;
		} else {
			return false;
		}
	}

}
