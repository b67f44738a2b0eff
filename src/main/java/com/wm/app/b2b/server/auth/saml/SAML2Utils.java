/*
 * Helpers for SAML 2.0 built on OpenSAML and the Java XML digital signature API: they parse an
 * assertion string into an OpenSAML Assertion, check that the assertion carries a signature over
 * itself that validates with a given public key, and supply a cached XMLSignatureFactory.
 * parseSAML2Assertion accepts either a bare Assertion or a Response, from which the first
 * assertion is used. validateSignature works on the DOM held by the Assertion object and gets its
 * factory from getXMLSignatureFactory, which tries two provider class names before the platform
 * default.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.util.JournalLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Provider;
import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SAML2Utils {

	/**
	 * Cached factory, filled on the first getXMLSignatureFactory call and reused afterwards.
	 */
	private static XMLSignatureFactory factory = null;
	/**
	 * Allow to specify the implementation of the JSR105 Provider using a System Property.
	 */
	private static final String providerName = System.getProperty("jsr105Provider", "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI");

	/**
	 * Fallback provider class, tried when providerName cannot be instantiated.
	 */
	private static final String providerNameSUN = "org.jcp.xml.dsig.internal.dom.XMLDSigRI";

	/**
	 * Parses <code>SAML Assertion</code> in String format
	 * @param saml2String
	 * @return
	 * @throws Exception
	 */
	public  static Assertion parseSAML2Assertion(String saml2String) throws Exception {
		Assertion samlAssertion;
		DocumentBuilderFactory docfactory = DocumentBuilderFactory.newInstance();		
		docfactory.setNamespaceAware(true);
		// With DOCTYPE declarations disallowed and external general entities off, entity
		// declarations in the input are not expanded.
		docfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		docfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);

		DocumentBuilder builder = docfactory.newDocumentBuilder();
		// getBytes uses the platform default charset, so how non-ASCII content is read depends on
		// it.
		InputStream is = new ByteArrayInputStream(saml2String.getBytes());
		Document document = builder.parse(is);
		Element parsedSAMLDOM = document.getDocumentElement();
		// Registers OpenSAML's default unmarshallers, which the factory lookup below needs; it
		// runs on every call.
		DefaultBootstrap.bootstrap();
		UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
		Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(parsedSAMLDOM);
		XMLObject unmarshalled = unmarshaller.unmarshall(parsedSAMLDOM);
		samlAssertion = null;
		// Any other root element, or a Response with no assertions, yields null.
		if (unmarshalled instanceof Assertion) {
			samlAssertion =  (Assertion)unmarshaller.unmarshall(parsedSAMLDOM);
		} else if (unmarshalled instanceof  Response) {
			Response response =  (Response)unmarshaller.unmarshall(parsedSAMLDOM);
			List<Assertion> assertions = response.getAssertions();
			if (assertions != null && assertions.size() > 0) 
				samlAssertion = assertions.get(0);
		}
		return samlAssertion;
	}

	/**
	 * Validate the SAML Signature
	 */
	public static boolean validateSignature(Object samlObj, PublicKey publicKey) throws SAMLAuthenticationException {

		// Must be an OpenSAML Assertion with its DOM attached, such as one returned by
		// parseSAML2Assertion; any other type fails with ClassCastException.
		Assertion assertion = (Assertion) samlObj;
		
		Element assertionDom = assertion.getDOM();
		
		boolean isValid = false;

		// Only a ds:Signature that is a direct child of the assertion is checked. Having none
		// at all throws instead of returning false.
		NodeList nl = assertionDom.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		Element sigElement = null;
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getParentNode() == assertionDom) {
				sigElement = (Element) nl.item(i);
				break;
			}
		}
		if (sigElement == null) {
			throw new SAMLAuthenticationException("Cannot find Signature element");
		}
		
		// Validation starts from the chosen Signature element, with the key selector built from
		// publicKey.
		DOMValidateContext context = new DOMValidateContext(
		        new KeyValueKeySelector(publicKey),
		                                  sigElement);
		// Registers ID as an ID attribute, so a same-document reference such as #_a1 resolves to
		// the assertion element during validation.
		if (assertionDom.hasAttributeNS(null, "ID")) {
			context.setIdAttributeNS(assertionDom, null, "ID");
		}
		  
		XMLSignature signature = null;
		try {
			// A malformed signature element becomes a SAMLAuthenticationException rather than a
			// false result.
			signature = getXMLSignatureFactory().unmarshalXMLSignature(context);
		} catch (MarshalException e) {
			throw new SAMLAuthenticationException("Failed to unmarshal XML signature", e);
		}
		
		try {
		    if (signature == null) {
		        isValid = false;
		    } else if (!signature.validate(context) || !signsAssertion(signature, assertionDom)) {
		        isValid = false;
		    } else {
		        isValid = true;
		    }
		    return isValid;
		} catch (XMLSignatureException e) {
			throw new SAMLAuthenticationException("Signature is not valid",e);
		}
	}
		
	private static boolean signsAssertion(XMLSignature signature, Element assertionDom) {
		// For example, ID="_a1" matches only a Reference whose URI is exactly "#_a1"; an assertion
		// without an ID never matches.
		String id = assertionDom.getAttributeNS(null, "ID");
		if (id == null || id.length() == 0) {
			return false;
		}
		for (Object ref : signature.getSignedInfo().getReferences()) {
			if (("#" + id).equals(((Reference) ref).getURI())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns singleton instance of XMLSignatureFactory
	 * @return
	 * @throws SAMLAuthenticationException
	 */
	public static XMLSignatureFactory getXMLSignatureFactory() throws SAMLAuthenticationException {
		if (factory == null) {
			factory = initXMLSignatureFactory();
		}
		return factory;
	}

	/**
	 * Returns configuration XMLSignatureFactory
	 * @return
	 * @throws SAMLAuthenticationException
	 */
	public static XMLSignatureFactory initXMLSignatureFactory() throws SAMLAuthenticationException {
		Provider jsr105Provider = null;
		try {
			// providerName holds the jsr105Provider system property, or the Apache class name when
			// it is unset; any Throwable, including class loading errors, falls through to the
			// second class name.
			jsr105Provider = (Provider) Class.forName(providerName).newInstance();	
		} catch (Throwable th){
			// The message and stack trace are written only when JournalLogger.isLogEnabled(12, 7)
			// is true.
			if (JournalLogger.isLogEnabled(12, 7)) {
				JournalLogger.log(9999, 12, 7, "JSR-105 Provider "+providerName+" can not be instantiated, will try SUN provider...");
				th.printStackTrace();
			}
			try {
				jsr105Provider = (Provider) Class.forName(providerNameSUN).newInstance();
			} catch (Throwable sun_th){
				if (JournalLogger.isLogEnabled(12, 7)) {
					JournalLogger.log(9999, 12, 7, "JSR-105 Provider "+providerNameSUN+" can not be instantiated, will use default provider.");
					sun_th.printStackTrace();
				}
			}
		}
		String DOM_MECHANISM = "DOM";
		try {
			// When neither provider could be instantiated, the platform default DOM factory is
			// requested instead.
			if (jsr105Provider != null) {
				if (JournalLogger.isLogEnabled(12, 7)) {
					JournalLogger.log(9999, 12, 7, "JSR-105 Provider is set to "+jsr105Provider);
				}
				return XMLSignatureFactory.getInstance(DOM_MECHANISM, jsr105Provider);
			} else {
				return XMLSignatureFactory.getInstance(DOM_MECHANISM);
			}
		} catch (NoSuchMechanismException e) {
			String errorMessage = String.format("Unable to initialize %s mechanism XMLSignatureFactory", DOM_MECHANISM);
			throw new SAMLAuthenticationException(errorMessage, e);
		}
	}
}
