package com.zallador.security.idp.saml2;

import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.identity.util.SynchronizedPassiveExpiringCache;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * A SAML 2.0 token service: it issues assertions signed with the key of a keystore and accepts
 * assertions signed by the certificate of a truststore. An accepted assertion must lie in its
 * validity window (widened by the skew, in seconds) and is remembered in the cache by its ID, so a
 * replay within the cache's lifetime is refused. Roles travel in the attribute "Roles", groups in
 * "Groups", the other attributes under their own names.
 */
public class SAML2AssertionEngine implements InternalSecurityTokenService {

    private static final String ROLES = "Roles";
    private static final String GROUPS = "Groups";

    private final String issuerName;
    private final PrivateKey signingKey;
    private final X509Certificate signingCert;
    private final X509Certificate trustedCert;
    private final SynchronizedPassiveExpiringCache cache;
    private final long creationDelay;
    private final long confirmDelay;
    private final long skewDelay;

    /**
     * creationDelay: seconds that an issued assertion is dated back; confirmDelay: seconds that it
     * stays valid (0: five minutes); skewDelay: seconds of clock difference allowed on acceptance.
     * Without a keystore path the engine only accepts assertions; without a truststore path it only
     * issues them.
     */
    public SAML2AssertionEngine(String issuerName, String keyStoreType, char[] keyStorePassword, String keyAlias,
            File keyStorePath, File trustStorePath, String trustStoreType, char[] trustStorePassword,
            String trustStoreCertAlias, SynchronizedPassiveExpiringCache cache, long creationDelay,
            long confirmDelay, long skewDelay) throws SagGeneralSecurityException {
        this.issuerName = issuerName;
        this.cache = cache;
        this.creationDelay = creationDelay;
        this.confirmDelay = confirmDelay;
        this.skewDelay = skewDelay;
        try {
            bootstrap();
            if (keyStorePath != null) {
                KeyStore ks = load(keyStorePath, keyStoreType, keyStorePassword);
                signingKey = (PrivateKey) ks.getKey(keyAlias, keyStorePassword);
                signingCert = (X509Certificate) ks.getCertificate(keyAlias);
                if (signingKey == null || signingCert == null) {
                    throw new SagGeneralSecurityException("No key " + keyAlias + " in keystore " + keyStorePath);
                }
            } else {
                signingKey = null;
                signingCert = null;
            }
            if (trustStorePath != null) {
                KeyStore ts = load(trustStorePath, trustStoreType, trustStorePassword);
                trustedCert = (X509Certificate) ts.getCertificate(trustStoreCertAlias);
                if (trustedCert == null) {
                    throw new SagGeneralSecurityException("No certificate " + trustStoreCertAlias + " in truststore "
                            + trustStorePath);
                }
            } else {
                trustedCert = null;
            }
        } catch (SagGeneralSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new SagGeneralSecurityException("The SAML token service cannot be set up: " + e.getMessage(), e);
        }
    }

    private static synchronized void bootstrap() throws Exception {
        if (Configuration.getUnmarshallerFactory().getUnmarshaller(Assertion.DEFAULT_ELEMENT_NAME) == null) {
            DefaultBootstrap.bootstrap();
        }
    }

    private static KeyStore load(File path, String type, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, password);
        }
        return ks;
    }

    public SagSecurityToken parseAssertion(String assertionXml) throws SagGeneralSecurityException {
        if (trustedCert == null) {
            throw new SagGeneralSecurityException("No truststore certificate is configured to verify assertions");
        }
        Assertion assertion;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = dbf.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(assertionXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            XMLObject obj = Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
            if (!(obj instanceof Assertion)) {
                throw new SagGeneralSecurityException("Not a SAML 2.0 assertion");
            }
            assertion = (Assertion) obj;
            Signature sig = assertion.getSignature();
            if (sig == null) {
                throw new SagGeneralSecurityException("The assertion is not signed");
            }
            new SAMLSignatureProfileValidator().validate(sig);
            BasicX509Credential cred = new BasicX509Credential();
            cred.setEntityCertificate(trustedCert);
            new SignatureValidator(cred).validate(sig);
        } catch (SagGeneralSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new SagGeneralSecurityException("The assertion is not valid: " + e.getMessage(), e);
        }
        long now = System.currentTimeMillis();
        long skew = skewDelay * 1000;
        Conditions cond = assertion.getConditions();
        DateTime notAfter = cond == null ? null : cond.getNotOnOrAfter();
        if (cond != null && cond.getNotBefore() != null && now + skew < cond.getNotBefore().getMillis()) {
            throw new SagGeneralSecurityException("The assertion is not valid yet");
        }
        if (notAfter != null && now - skew >= notAfter.getMillis()) {
            throw new SagGeneralSecurityException("The assertion has expired");
        }
        String id = assertion.getID();
        if (cache != null && id != null) {
            if (cache.containsKey(id)) {
                throw new SagGeneralSecurityException("The assertion " + id + " was already used");
            }
            cache.put(id, Boolean.TRUE);
        }
        Subject subject = assertion.getSubject();
        if (subject == null || subject.getNameID() == null || subject.getNameID().getValue() == null) {
            throw new SagGeneralSecurityException("The assertion names no subject");
        }
        List<SagRolePrincipal> roles = new ArrayList<>();
        Map<String, String> attributes = new LinkedHashMap<>();
        for (AttributeStatement st : assertion.getAttributeStatements()) {
            for (Attribute a : st.getAttributes()) {
                List<String> values = new ArrayList<>();
                for (XMLObject v : a.getAttributeValues()) {
                    String text = v instanceof XSString ? ((XSString) v).getValue() : v.getDOM() == null ? null
                            : v.getDOM().getTextContent();
                    if (text != null) {
                        values.add(text);
                    }
                }
                if (ROLES.equals(a.getName())) {
                    for (String r : values) {
                        roles.add(new SagRolePrincipal(r));
                    }
                } else {
                    attributes.put(a.getName(), String.join(",", values));
                }
            }
        }
        return new SagSecurityToken(new SagUserPrincipal(subject.getNameID().getValue()),
                roles.toArray(new SagRolePrincipal[0]), attributes, notAfter == null ? null : notAfter.toDate());
    }

    public String issueAssertion(String userId, String[] groups) throws SagGeneralSecurityException {
        return issueAssertion(userId, groups, null, null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T build(javax.xml.namespace.QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    private static Attribute attribute(String name, Iterable<String> values) {
        Attribute a = build(Attribute.DEFAULT_ELEMENT_NAME);
        a.setName(name);
        for (String v : values) {
            XSString s = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                    .buildObject(org.opensaml.saml2.core.AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            s.setValue(v);
            a.getAttributeValues().add(s);
        }
        return a;
    }

    public String issueAssertion(String userId, String[] groups, Map<String, String> roles,
            Map<String, String> attributes) throws SagGeneralSecurityException {
        if (signingKey == null) {
            throw new SagGeneralSecurityException("No signing key is configured to issue assertions");
        }
        try {
            DateTime now = new DateTime().minusSeconds((int) creationDelay);
            Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
            assertion.setID("_" + UUID.randomUUID());
            assertion.setIssueInstant(now);
            Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
            issuer.setValue(issuerName);
            assertion.setIssuer(issuer);
            Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
            NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
            nameId.setValue(userId);
            subject.setNameID(nameId);
            assertion.setSubject(subject);
            Conditions cond = build(Conditions.DEFAULT_ELEMENT_NAME);
            cond.setNotBefore(now);
            cond.setNotOnOrAfter(now.plusSeconds((int) (confirmDelay > 0 ? confirmDelay : 300)));
            assertion.setConditions(cond);
            AttributeStatement st = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
            if (groups != null && groups.length > 0) {
                st.getAttributes().add(attribute(GROUPS, java.util.Arrays.asList(groups)));
            }
            if (roles != null && !roles.isEmpty()) {
                st.getAttributes().add(attribute(ROLES, roles.keySet()));
            }
            if (attributes != null) {
                for (Map.Entry<String, String> e : attributes.entrySet()) {
                    st.getAttributes().add(attribute(e.getKey(), java.util.Collections.singletonList(e.getValue())));
                }
            }
            if (!st.getAttributes().isEmpty()) {
                assertion.getAttributeStatements().add(st);
            }
            BasicX509Credential cred = new BasicX509Credential();
            cred.setEntityCertificate(signingCert);
            cred.setPrivateKey(signingKey);
            Signature sig = build(Signature.DEFAULT_ELEMENT_NAME);
            sig.setSigningCredential(cred);
            sig.setSignatureAlgorithm("EC".equals(signingKey.getAlgorithm())
                    ? SignatureConstants.ALGO_ID_SIGNATURE_ECDSA_SHA256 : SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
            sig.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
            assertion.setSignature(sig);
            Element dom = Configuration.getMarshallerFactory().getMarshaller(assertion).marshall(assertion);
            Signer.signObject(sig);
            return XMLHelper.nodeToString(dom);
        } catch (Exception e) {
            throw new SagGeneralSecurityException("The assertion cannot be issued: " + e.getMessage(), e);
        }
    }
}
