/*
 * Creates an RSA key pair with keytool in a JKS file inside the home and keeps its private key for
 * signing. It then starts the server and registers that same file as truststore samlIssuers, with
 * test-idp as an issuer whose certificate is alias idp. assertion builds a SAML 2 bearer
 * assertion, signs the whole document with an enveloped XML signature and flattens it to one line.
 * invoke sends it in the wmIS-SAML2-Assertion header of a GET to sample.math:addInts. A trusted
 * issuer's assertion gets the call answered and the session's user set; another issuer's gets a
 * 401.
 */
package com.wm.app.b2b.server.auth.saml;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Sign-in over HTTP with a signed SAML 2 assertion in the wmIS-SAML2-Assertion header: the issuer
 * is trusted in config/security/saml/trusted_saml_issuers.cnf with its certificate in a truststore
 * alias (a keystore made by keytool). The requests use the administrator's session (it takes no
 * licence seat) before any user is on it, so the assertion signs it in.
 */
class SAMLSignInTest {

    @TempDir
    static Path home;
    static int port;
    static PrivateKey issuerKey;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(home);
        Path jks = home.resolve("config/saml-issuer.jks");
        Files.createDirectories(jks.getParent());
        // The key pair and its self-signed certificate sit under alias idp, the name the issuer
        // registration later gives as CertAlias.
        BehindLicence.keytool("-genkeypair", "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=test-idp", "-validity", "2", "-storetype", "JKS", "-keystore", jks.toString(),
                "-storepass", "changeit", "-keypass", "changeit");
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jks.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        // The key password equals the store password, as given to keytool.
        issuerKey = (PrivateKey) ks.getKey("idp", "changeit".toCharArray());
        // The truststore and issuer are registered after the start, through the running server's
        // managers.
        port = BehindLicence.start(home);
        // as the administrator trusts an issuer: its truststore alias, then the issuer
        ISKeyStoreManager.getInstance().createTrustStore(IDataFactory.create(new Object[][] {{"keyStoreName", "samlIssuers"},
                {"keyStoreType", "JKS"}, {"keyStoreLocation", jks.toString()}, {"keyStorePassword", "changeit"}}));
        SAMLIssuerUtil.addIssuer(IDataFactory.create(new Object[][] {{"IssuerName", "test-idp"}, {"TruststoreAlias", "samlIssuers"},
                {"CertAlias", "idp"}, {"ClockSkew", "60"}}));
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    /** A bearer assertion of the issuer for the subject, signed with the issuer's key, on one line. */
    static String assertion(String issuer, String subject) throws Exception {
        Instant now = Instant.now();
        // The ID takes the epoch milliseconds, so assertions made in different milliseconds
        // differ; the Conditions open 60 seconds before now and close 300 seconds after.
        String xml = "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_a" + now.toEpochMilli()
                + "\" IssueInstant=\"" + now + "\" Version=\"2.0\"><saml2:Issuer>" + issuer + "</saml2:Issuer><saml2:Subject><saml2:NameID>"
                + subject + "</saml2:NameID><saml2:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"/>"
                + "</saml2:Subject><saml2:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300)
                + "\"/></saml2:Assertion>";
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // The string has no whitespace between elements, so the root's first child is the Issuer
        // element, which the signing step below relies on to place the signature.
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element root = doc.getDocumentElement();
        // Marking ID as an ID attribute lets the reference "#_a..." resolve to the root while
        // signing.
        root.setIdAttribute("ID", true);
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        // The enveloped transform leaves the Signature element out of the SHA-256 digest, and
        // exclusive canonicalization follows it.
        Reference ref = f.newReference("#" + root.getAttribute("ID"), f.newDigestMethod(DigestMethod.SHA256, null),
                List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        // The SignedInfo itself is canonicalized the same way and signed with RSA-SHA256 under the
        // issuer's key.
        SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
        // the signature follows the Issuer, as the schema orders them
        f.newXMLSignature(si, null).sign(new DOMSignContext(issuerKey, root, root.getFirstChild().getNextSibling()));
        StringWriter out = new StringWriter();
        // Serializing adds an XML declaration and may break lines; both are removed, along with
        // the carriage-return character reference, so the assertion fits on a single header line.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        // the signature value's line breaks are outside what is signed
        return out.toString().replaceAll("<\\?xml[^>]*\\?>", "").replace("&#13;", "").replace("\r", "").replace("\n", "");
    }

    static BehindLicence.Response invoke(Session s, String assertion) throws Exception {
        // num1 2 and num2 3 make the expected answer 5.
        return BehindLicence.request(port, s.getSessionID(), "GET", "/invoke/sample.math/addInts?num1=2&num2=3", null, null,
                "wmIS-SAML2-Assertion: " + assertion);
    }

    @Test
    void trustedIssuersAssertionSignsInItsSubject() throws Exception {
        // The session already belongs to Administrator, and the assertion's subject is the same
        // user.
        Session s = SessionManager.create().createContext("test", UserManager.getUser("Administrator"));
        BehindLicence.Response r = invoke(s, assertion("test-idp", "Administrator"));
        assertEquals(200, r.code(), r + BehindLicence.log(home));
        assertTrue(r.body.contains("5"), r.body);
        // After the request the session's user is the subject of the assertion.
        assertEquals("Administrator", s.getUser().getName());
    }

    @Test
    void untrustedIssuerIsRefused() throws Exception {
        Session s = SessionManager.create().createContext("test", UserManager.getUser("Administrator"));
        BehindLicence.Response r = invoke(s, assertion("other-idp", "Administrator"));
        // other-idp was never registered, so the request gets 401 and the server log names that
        // issuer.
        assertEquals(401, r.code(), r.toString());
        assertTrue(BehindLicence.logs(home, "other-idp"), BehindLicence.log(home));
    }
}
