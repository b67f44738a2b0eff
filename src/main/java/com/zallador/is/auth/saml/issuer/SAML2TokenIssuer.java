/*
 * Builds a SAML 2.0 bearer assertion as an XML string from a SAMLAssertionParams object, and also
 * offers a separate JSR-105 path that signs a given DOM element. generateAssertion assembles the
 * assertion with OpenSAML builders: issuer, subject, optional audience conditions, attributes and
 * a password authentication statement. It then marshals the assertion, loads the key and
 * certificate from the server keystore, passes them to SAMLIssuerUtils.setSignature and serializes
 * the DOM. signSAMLObject instead uses the keyPair and keyInfo fields with an XMLSignatureFactory
 * that getXMLSignatureFactory creates once per instance through initXMLSignatureFactory's provider
 * fallback chain.
 */
package com.zallador.is.auth.saml.issuer;

import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.Server;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.core.SubjectLocality;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Neither constructor gives keyInfo or keyPair a usable value, so signSAMLObject throws
 * IllegalStateException unless they are assigned first.
 */
public class SAML2TokenIssuer {

    /**
     * Name of the single attribute that carries every group, each group as a separate value.
     */
    public static final String GROUP_ATTR_NAME = "Groups";
    /**
     * Prepended to each role key to form its attribute name; for example, key Admin with value x
     * yields attribute RoleName:Admin holding x.
     */
    public static final String ROLE_PREFIX = "RoleName:";
    
    /**
     * Provider class that initXMLSignatureFactory tries first; the jsr105Provider system property
     * replaces the default class name and is read once, when the class loads.
     */
    private static final String providerName = System.getProperty
            ("jsr105Provider", "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI");
    /**
     * Fallback provider class, tried only when the first class cannot be instantiated.
     */
    private static final String providerNameSUN = "org.jcp.xml.dsig.internal.dom.XMLDSigRI";
    
    /**
     * Its private key is what signSAMLObject signs with; it must be non-null before that call.
     */
    private KeyPair keyPair;
    /**
     * Embedded in every signature made by signSAMLObject; it must be non-null before that call.
     */
    private KeyInfo keyInfo;
    /**
     * Null until getXMLSignatureFactory first runs; after that it is reused for the life of the
     * instance.
     */
    private XMLSignatureFactory factory;

    /**
     * Sole input for generateAssertion; it is null when the no-argument constructor is used.
     */
    private final SAMLAssertionParams samlParams;
    
    public SAML2TokenIssuer(SAMLAssertionParams samlParams) {
        this.samlParams = samlParams;
        keyInfo = null;
        keyPair = null;
    }
    
    /**
     * Leaves samlParams null, so generateAssertion always throws here, but the factory and signing
     * methods still work.
     */
    public SAML2TokenIssuer() {
        this.samlParams = null;
    }
    
    /**
     * Returns the serialized assertion. Only the null-params and missing-name checks before the
     * try throw unwrapped. The outer catch logs any exception raised inside the try and rewraps it
     * in a new SAMLException, including SAMLExceptions thrown there, so a caller's cause may
     * itself be a SAMLException.
     */
    public String generateAssertion() throws SAMLException {
        if (samlParams==null)
            throw new SAMLException("SAMLAssertionParams is not supplied. Aborting token creation.");
        String stringAssertion = null;
        // Evaluated once; all debug output in this method depends on it, while the error logging
        // further down does not.
        boolean debugEnabled = JournalLogger.isLogEnabled(12, 6);
        // check args
        if (Strings.isEmpty(samlParams.getSubjectNameId())) {
            if (debugEnabled) {
                JournalLogger.logDebugPlus(9999, 12, "SAML2TokenIssuer:issueAssertion(): Subject Name ID is required but it is not provided.");
            }
            throw new SAMLException("Subject Name ID is required but it is not provided.");
        }
        if (debugEnabled) {
            JournalLogger.logDebugPlus(9999, 12, "SAML2TokenIssuer:issueAssertion(): userID = "+samlParams.getSubjectNameId());
        }
        // Groups are only logged here; null and empty arrays later lead to the same result, with
        // no Groups attribute emitted.
        if (samlParams.getGroups()==null) {
            if (debugEnabled) {
                JournalLogger.logDebugPlus(9999, 12, "SAML2TokenIssuer:issueAssertion(): groups are null");
            }
        } else if (samlParams.getGroups().length==0) {
            if (debugEnabled) {
                JournalLogger.logDebugPlus(9999, 12, "SAML2TokenIssuer:issueAssertion(): groups are empty");
            }
        } else {
             if (debugEnabled) {
                  JournalLogger.logDebugPlus(9999, 12, "SAML2TokenIssuer:issueAssertion(): groups =  "+ Arrays.asList(samlParams.getGroups()).toString());
             }
        }

        XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
        try {
            // A fresh generator on each call supplies the random assertion ID; its
            // NoSuchAlgorithmException is wrapped here and then wrapped again by the outer catch.
            SecureRandomIdentifierGenerator idGenerator;
            try {
                idGenerator = new SecureRandomIdentifierGenerator();
            } catch (NoSuchAlgorithmException e) {
                throw new SAMLException(e);
            }
            // One instant serves as IssueInstant, AuthnInstant and Conditions NotBefore, so these
            // three always match.
            DateTime now = new DateTime();

            // Build/populate basic assertion data
            Assertion assertion = (Assertion) builderFactory.getBuilder(
                    Assertion.DEFAULT_ELEMENT_NAME).buildObject(
                            Assertion.DEFAULT_ELEMENT_NAME);
            assertion.setVersion(SAMLVersion.VERSION_20);
            assertion.setID(idGenerator.generateIdentifier());
            assertion.setIssueInstant(now);
            Issuer issuer = (Issuer) builderFactory.getBuilder(
                    Issuer.DEFAULT_ELEMENT_NAME).buildObject(
                            Issuer.DEFAULT_ELEMENT_NAME);
            // The issuer value is set even when empty; the name qualifier is written only when
            // non-empty.
            issuer.setValue(samlParams.getIssuerName());
            if (!Strings.isEmpty(samlParams.getIssuerNameQualifier())) {
                issuer.setNameQualifier(samlParams.getIssuerNameQualifier());
            }
            assertion.setIssuer(issuer);

            // Build/populate subject confirmation
            String ipAddress;
            // A configured locality wins; otherwise the local interface address is looked up, and
            // a failure there aborts the whole token.
            if (!Strings.isEmpty(samlParams.getAuthnSubjectLocality())) {
                ipAddress = samlParams.getAuthnSubjectLocality();
            } else {
                ipAddress = getLocalIPAddress();
            }

            SubjectLocality subjectLocality = (SubjectLocality) builderFactory.getBuilder(
                            SubjectLocality.DEFAULT_ELEMENT_NAME).buildObject(
                                    SubjectLocality.DEFAULT_ELEMENT_NAME);
            subjectLocality.setAddress(ipAddress);
            
            // Token expiry: now (UTC) plus the configured lifetime
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The calendar is read separately from now, so the expiry can trail it by a few
            // milliseconds. For example, a 300-second lifetime gives NotOnOrAfter about five
            // minutes after IssueInstant, and zero gives roughly the issue instant.
            cal.add(Calendar.SECOND, samlParams.getTokenLifeInSeconds());
                        
            NameID nameId = (NameID) builderFactory.getBuilder(
                            NameID.DEFAULT_ELEMENT_NAME).buildObject(
                                    NameID.DEFAULT_ELEMENT_NAME);
            if (!Strings.isEmpty(samlParams.getSubjectNameQualifier())) {
                nameId.setNameQualifier(samlParams.getSubjectNameQualifier());
            }
            nameId.setValue(samlParams.getSubjectNameId());
            // The format is fixed to unspecified, whatever the name value looks like.
            nameId.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
                        
            SubjectConfirmationData subjectConfirmationData = (SubjectConfirmationData)
                    builderFactory.getBuilder(
                    SubjectConfirmationData.DEFAULT_ELEMENT_NAME).buildObject(
                            SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
            // Recipient is optional and omitted when empty.
            if (!Strings.isEmpty(samlParams.getSubjectConfirmationRecipient())) {
                subjectConfirmationData.setRecipient(samlParams.getSubjectConfirmationRecipient());
            }
            // The confirmation data always carries the expiry, even when no Conditions element is
            // added.
            subjectConfirmationData.setNotOnOrAfter(new DateTime(cal, DateTimeZone.UTC));
            
            SubjectConfirmation subjectConfirmation = (SubjectConfirmation)
                    builderFactory.getBuilder(
                    SubjectConfirmation.DEFAULT_ELEMENT_NAME).buildObject(
                            SubjectConfirmation.DEFAULT_ELEMENT_NAME);
            // Bearer confirmation ties the assertion to no key; presenting it is enough.
            subjectConfirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
            subjectConfirmation.setSubjectConfirmationData(subjectConfirmationData);

            Subject subject = (Subject) builderFactory.getBuilder(
                    Subject.DEFAULT_ELEMENT_NAME).buildObject(
                            Subject.DEFAULT_ELEMENT_NAME);
            subject.setNameID(nameId);
            subject.getSubjectConfirmations().add(subjectConfirmation);
            assertion.setSubject(subject);

            // Add audience restriction to assertion, if provided
            if (samlParams.getAudienceRestrictions() != null && samlParams.getAudienceRestrictions().length > 0) {
                // Conditions are built only in this branch, so without audiences the assertion has
                // no Conditions window, only the subject confirmation expiry. Each URI becomes its
                // own Audience in one restriction; for example, two URIs give two Audience
                // children.
                AudienceRestriction audienceRestriction = (AudienceRestriction) builderFactory.
                        getBuilder(AudienceRestriction.DEFAULT_ELEMENT_NAME).
                            buildObject(AudienceRestriction.DEFAULT_ELEMENT_NAME);
                List<Audience> audiences = audienceRestriction.getAudiences();
                for (String audienceUri : samlParams.getAudienceRestrictions()) {
                    Audience audience = (Audience) builderFactory.
                            getBuilder(Audience.DEFAULT_ELEMENT_NAME).
                                buildObject(Audience.DEFAULT_ELEMENT_NAME);
                    audience.setAudienceURI(audienceUri);
                    audiences.add(audience);
                }
                Conditions conditions = (Conditions) builderFactory.
                        getBuilder(Conditions.DEFAULT_ELEMENT_NAME).
                            buildObject(Conditions.DEFAULT_ELEMENT_NAME);
                // The window runs from the shared issue instant to the same expiry used in the
                // subject confirmation.
                conditions.setNotBefore(new DateTime(now, DateTimeZone.UTC));
                conditions.setNotOnOrAfter(new DateTime(cal, DateTimeZone.UTC));
                conditions.getConditions().add(audienceRestriction);
                assertion.setConditions(conditions);
            }
            
	    // Add the user's group memberships
	    AttributeStatement attrStmt = (AttributeStatement) builderFactory.
        		getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME).
        			buildObject(AttributeStatement.DEFAULT_ELEMENT_NAME);

	    // Each group name becomes one xs:string value of a single Groups attribute; for example,
	    // groups {a, b} give one attribute with two values.
	    if (samlParams.getGroups()!=null && samlParams.getGroups().length > 0) {
	    	Attribute attr = (Attribute) builderFactory.getBuilder(Attribute.DEFAULT_ELEMENT_NAME).
	    		buildObject(Attribute.DEFAULT_ELEMENT_NAME);
	    	attr.setName(GROUP_ATTR_NAME);
	    	attr.setNameFormat(Attribute.UNSPECIFIED);
	    	for (String groupName : samlParams.getGroups()) {
	    		// The XSString builder creates an AttributeValue element typed as xs:string.
	    		XSString attrValue = (XSString) builderFactory.getBuilder(XSString.TYPE_NAME)
	    			.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
	    				XSString.TYPE_NAME);
	    		attrValue.setValue(groupName);
	    		attr.getAttributeValues().add(attrValue);
	    	}
	    	attrStmt.getAttributes().add(attr);
	    }
		
	    // Create an authentication statement
	    AuthnStatement authnStmt = (AuthnStatement)
	        builderFactory.getBuilder(AuthnStatement.DEFAULT_ELEMENT_NAME).buildObject(
	        	AuthnStatement.DEFAULT_ELEMENT_NAME);
	
	    // Set the authentication time
	    authnStmt.setAuthnInstant(now);
	
	    // Set the session locality
	    authnStmt.setSubjectLocality(subjectLocality);
	    
	    // Add an authentication context
	    AuthnContextClassRef authnCtxClassRef = (AuthnContextClassRef)
	        builderFactory.getBuilder(AuthnContextClassRef.DEFAULT_ELEMENT_NAME).buildObject(
 	        	AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
	    // The authentication context is always password, regardless of any parameter.
	    authnCtxClassRef.setAuthnContextClassRef(
	        AuthnContext.PASSWORD_AUTHN_CTX);
	
	    AuthnContext authnCtx = (AuthnContext)
	        builderFactory.getBuilder(AuthnContext.DEFAULT_ELEMENT_NAME).buildObject(
	            AuthnContext.DEFAULT_ELEMENT_NAME);
	    authnCtx.setAuthnContextClassRef(authnCtxClassRef);
	    authnStmt.setAuthnContext(authnCtx);

	    // Add the AuthnStatement to the assertion
	    assertion.getAuthnStatements().add(authnStmt);
	    
        // One attribute per role entry, each with exactly one value; the map's iteration order
        // decides the attribute order.
        if (samlParams.getRoles()!=null && !samlParams.getRoles().isEmpty()) {
    	    for (Map.Entry<String, String> entry : samlParams.getRoles().entrySet()) {
            	Attribute attr = (Attribute) builderFactory.getBuilder(Attribute.DEFAULT_ELEMENT_NAME).
    	    		buildObject(Attribute.DEFAULT_ELEMENT_NAME);
            	attr.setName(ROLE_PREFIX + entry.getKey());
            	attr.setNameFormat(Attribute.UNSPECIFIED);
            	XSString attrValue = (XSString) builderFactory.getBuilder(XSString.TYPE_NAME)
            			.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
    	    				XSString.TYPE_NAME);
        		attrValue.setValue(entry.getValue());
        		attr.getAttributeValues().add(attrValue);
        		attrStmt.getAttributes().add(attr);
            }
        }
        // Add additional user attributes, if provided
        if (samlParams.getAttributes()!=null && !samlParams.getAttributes().isEmpty()) {
        	// Keys become attribute names without a prefix. A key equal to Groups, or one starting
        	// with RoleName:, therefore produces a second attribute with that name; nothing merges
        	// or rejects them.
        	for (Map.Entry<String, String> entry : samlParams.getAttributes().entrySet()) {
        		Attribute attr = (Attribute) builderFactory.getBuilder(Attribute.DEFAULT_ELEMENT_NAME).
        	    		buildObject(Attribute.DEFAULT_ELEMENT_NAME);
        		attr.setName(entry.getKey());
        		attr.setNameFormat(Attribute.UNSPECIFIED);
            	XSString attrValue = (XSString) builderFactory.getBuilder(XSString.TYPE_NAME)
            			.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
    	    				XSString.TYPE_NAME);
        		attrValue.setValue(entry.getValue());
        		attr.getAttributeValues().add(attrValue);
        		attrStmt.getAttributes().add(attr);
            }	
        }
        // The statement is added even when no groups, roles or attributes were supplied, which
        // leaves it empty.
        assertion.getAttributeStatements().add(attrStmt);
            
            // now sign the Assertion using the given Keystore
            Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(assertion);
            // Marshalling builds the assertion's DOM, which getDOM returns after signing. It runs
            // before the alias checks, so a missing alias is found only after the full build.
            marshaller.marshall(assertion);
            // Determine which key/certificate we are using to sign the assertion
            if (Strings.isEmpty(samlParams.getKeystoreAlias())) {
                throw new SAMLException("Keystore alias is null or empty.");
            }
            if (Strings.isEmpty(samlParams.getKeyAlias())) {
                throw new SAMLException("Keystore key alias is null or empty.");
            }
            // The keystore is looked up through the keystoreAlias field directly, not through a
            // getter.
            KeyStore keyStore = ISKeyStoreAccessorUtil.getKeyStore(samlParams
                    .keystoreAlias);

            // The key password is stored under the combined name keystoreAlias.keyAlias, for
            // example ks1.signKey.
            WmSecureString keyPasswordString = ISKeyStoresHelper.getKeystorePassword(
            				samlParams.keystoreAlias + "." + samlParams.getKeyAlias());
            BasicX509Credential credential = new BasicX509Credential();
            // For an unknown alias getCertificate returns null, so this line fails with a
            // NullPointerException that the outer catch wraps.
            credential.setPublicKey(keyStore.getCertificate(samlParams.getKeyAlias()).getPublicKey());
            // Without a stored password, an empty char array is passed to getKey.
            credential.setPrivateKey((PrivateKey) keyStore.getKey(samlParams.getKeyAlias(),
                    (keyPasswordString != null)? keyPasswordString.getChars() : "".toCharArray()));
            // The password characters are erased as soon as the key is read; erasing is skipped
            // only when no password object exists.
            if (keyPasswordString != null) {
                keyPasswordString.erase();
            }
            // The same certificate is fetched again and passed to SAMLIssuerUtils together with
            // the credential.
            SAMLIssuerUtils.setSignature(assertion, credential,
            		(X509Certificate) keyStore.getCertificate(samlParams.getKeyAlias()));

            Element samlElement = assertion.getDOM();
            // The caller's context class loader is saved and cleared only around serialization;
            // the finally restores it even when nodeToString fails.
            ClassLoader cll = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(null);
            try {
                stringAssertion = XMLHelper.nodeToString(samlElement);
            } catch (Exception exc) {
                // A serialization failure is logged and wrapped here, then wrapped again by the
                // outer catch.
                JournalLogger.logError(9998, 12, "XMLHelper.nodeToString failed. ", exc.getMessage());
                throw new SAMLException("XMLHelper.nodeToString failed. ", exc);
            } finally {
                Thread.currentThread().setContextClassLoader(cll);
            }
        } catch (Exception e) {
            // Every failure from building, key loading, signing or serialization ends here.
            JournalLogger.logError(9998, 12, e.getMessage());
            throw new SAMLException(e);
        } 
        
        return stringAssertion;
    }

    /**
     * Signs target in place with an enveloped signature. The reference URI is # plus the value of
     * target's attribute named by referenceAttributeID; for example, ID with ID=_abc gives #_abc.
     * It uses a SHA-1 digest, inclusive canonicalization with comments and RSA-SHA1 with keyPair's
     * private key, and both key fields must be set first.
     */
    protected void signSAMLObject(Element target,
            String             referenceAttributeID)
    throws GeneralSecurityException, XMLSignatureException, MarshalException,
    SAMLException {
        if (keyInfo == null) {
            throw new IllegalStateException(
                    "Cannot generate SAML assertion signature: No key information configured.");
        }

        if (keyPair == null) {
            throw new IllegalStateException(
                    "Cannot generate SAML assertion signature: No key pair configured.");
        }

        // The per-instance factory; the first call can throw SAMLException when no DOM mechanism
        // is available.
        XMLSignatureFactory sigFactory = getXMLSignatureFactory();

        // The enveloped transform leaves the Signature element out of the digest, because it is
        // inserted inside the element being signed.
        Reference ref = sigFactory.newReference("#"
                + target.getAttribute(referenceAttributeID),
                sigFactory.newDigestMethod(DigestMethod.SHA1, null),
                Collections.singletonList(sigFactory.newTransform(
                        Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);

        SignedInfo signedInfo = sigFactory.newSignedInfo(
                sigFactory.newCanonicalizationMethod(
                        CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
                        (C14NMethodParameterSpec) null), sigFactory
                        .newSignatureMethod(SignatureMethod.RSA_SHA1, null),
                Collections.singletonList(ref));

        XMLSignature signature = sigFactory.newXMLSignature(signedInfo, keyInfo);

        // Passing target as the parent makes the Signature element be appended as its child.
        DOMSignContext signContext = new DOMSignContext(keyPair.getPrivate(),
                target);
        signature.sign(signContext);
    }

    /**
     * Creates the factory on first use and caches it in the field; later calls return the same
     * object.
     */
    protected XMLSignatureFactory getXMLSignatureFactory()
    throws SAMLException {
        if (factory == null) {
            factory = initXMLSignatureFactory();
        }
        return factory;
    }
    
    /**
     * Chooses a JSR-105 provider in this order: the configured class, then the fallback class,
     * then the platform default lookup. Any Throwable from loading or instantiating a class counts
     * as a failure. The method is static, so each direct call builds a new factory.
     */
    public static XMLSignatureFactory initXMLSignatureFactory()
    throws SAMLException {
        Provider jsr105Provider = null;
        try {
            jsr105Provider = (Provider) (Class
          	      .forName(providerName).newInstance());
        } catch (Throwable t) {
            if (JournalLogger.isLogEnabled(12, 6)) {
                JournalLogger.logDebugPlus(9999, 12,
                		new String[] {"SAML2TokenIssuer: JSR-105 Provider " + providerName + " can not be instantiated, will try SUN provider...",
                					  Server.getErrorText(t)});
            }
            try {
                jsr105Provider = (Provider) (Class
              	      .forName(providerNameSUN).newInstance());
            } catch (Throwable t1) {
                // This second failure is logged without the debug-level check that guards the
                // first one.
                JournalLogger.logDebugPlus(9999, 12,
                		new String[] {"SAML2TokenIssuer: JSR-105 Provider " + providerNameSUN + " can not be instantiated, will use default provider.",
                					  Server.getErrorText(t1)});
            }
        }
        // When both classes fail, jsr105Provider stays null and the default provider registry is
        // searched.
        String DOM_MECHANISM = "DOM";
        try {
            if (jsr105Provider != null) {
                if (JournalLogger.isLogEnabled(12, 6)) {
                    JournalLogger.logDebugPlus(9999, 12,
                    		"SAML2TokenIssuer: JSR-105 Provider is set to " + jsr105Provider);
                }
                return XMLSignatureFactory.getInstance(DOM_MECHANISM, jsr105Provider);
            } else {
                return XMLSignatureFactory.getInstance(DOM_MECHANISM);
            }
        } catch (NoSuchMechanismException e) {
            String errorMessage = String.format("SAML2TokenIssuer: unable to initialize %s mechanism XMLSignatureFactory",
                    DOM_MECHANISM);
            JournalLogger.logDebugPlus(9999, 12, 
            		new String[] {errorMessage, Server.getErrorText(e)});
            throw new SAMLException(errorMessage, e);
        }
    }

    /**
     * Returns the host address of the local interface chosen for that route; any failure, such as
     * no route being available, becomes a SAMLException.
     */
    private String getLocalIPAddress() throws SAMLException {
      // Connecting a UDP socket sends nothing; it only selects the local interface that routes to the public address
      try (final DatagramSocket socket = new DatagramSocket()){
          socket.connect(InetAddress.getByName("8.8.8.8"), 5634);
          return socket.getLocalAddress().getHostAddress();
      } catch (Exception e) {
    	  throw new SAMLException(e);
      }
    }
    
}
