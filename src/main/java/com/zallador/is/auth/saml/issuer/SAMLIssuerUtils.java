/*
 * Turns an unsigned SAML assertion into a signed one with OpenSAML: it builds the Signature from
 * the builder factory, attaches it and an optional certificate KeyInfo, rebuilds the assertion's
 * DOM, then computes the signature over that DOM. The order matters because the signature value is
 * computed from the marshalled XML. Marshalling, signing and certificate encoding failures all
 * surface as one SAMLException that wraps the cause.
 */
package com.zallador.is.auth.saml.issuer;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.util.Base64;

/** Helpers of the SAML token issuer. */
public final class SAMLIssuerUtils {

    private SAMLIssuerUtils() {
    }

    /**
     * Signs the assertion enveloped (RSA-SHA256, exclusive canonicalization) with the credential's
     * private key and puts the certificate into the signature's KeyInfo. The assertion is marshalled
     * again with the signature element, so its DOM holds the signed form afterwards.
     */
    public static void setSignature(Assertion assertion, BasicX509Credential credential, X509Certificate cert)
            throws SAMLException {
        try {
            Signature signature = (Signature) Configuration.getBuilderFactory()
                    .getBuilder(Signature.DEFAULT_ELEMENT_NAME).buildObject(Signature.DEFAULT_ELEMENT_NAME);
            signature.setSigningCredential(credential);
            signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
            signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
            // Without a certificate the signature carries no KeyInfo, so whoever verifies it must
            // get the public key some other way.
            if (cert != null) {
                KeyInfo keyInfo = (KeyInfo) Configuration.getBuilderFactory()
                        .getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME).buildObject(KeyInfo.DEFAULT_ELEMENT_NAME);
                X509Data data = (X509Data) Configuration.getBuilderFactory()
                        .getBuilder(X509Data.DEFAULT_ELEMENT_NAME).buildObject(X509Data.DEFAULT_ELEMENT_NAME);
                org.opensaml.xml.signature.X509Certificate xmlCert =
                        (org.opensaml.xml.signature.X509Certificate) Configuration.getBuilderFactory()
                        .getBuilder(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME)
                        .buildObject(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
                // The certificate's DER encoding is Base64 encoded as the element's text.
                xmlCert.setValue(Base64.encodeBytes(cert.getEncoded()));
                data.getX509Certificates().add(xmlCert);
                keyInfo.getX509Datas().add(data);
                signature.setKeyInfo(keyInfo);
            }
            assertion.setSignature(signature);
            // Drops any cached DOM so that the marshaller builds a fresh one that includes the new
            // Signature element.
            assertion.releaseDOM();
            Configuration.getMarshallerFactory().getMarshaller(assertion).marshall(assertion);
            // Signing has to follow marshalling, because Signer works on the signature's DOM,
            // which exists only after the assertion has been marshalled with it.
            Signer.signObject(signature);
        } catch (MarshallingException | SignatureException | CertificateEncodingException e) {
            throw new SAMLException("The SAML assertion cannot be signed", e);
        }
    }
}
