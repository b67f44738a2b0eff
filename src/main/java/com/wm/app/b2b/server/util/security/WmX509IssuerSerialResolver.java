/*
 * Resolves a certificate from an XML Signature X509Data element by looking up each
 * issuer-and-serial pair in the server's certificate store. A candidate is accepted only when its
 * own issuer DN and serial, rebuilt as an issuer-serial entry, compare equal to the requested
 * entry. Elements that cannot be parsed, or that hold no issuer-serial entries, yield null.
 * Certificate store failures surface as KeyResolverException.
 */
package com.wm.app.b2b.server.util.security;

import com.wm.app.b2b.server.CertificateManager;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.keys.keyresolver.implementations.X509IssuerSerialResolver;
import org.apache.xml.security.keys.storage.StorageResolver;
import org.apache.xml.security.signature.XMLSignatureException;
import org.w3c.dom.Element;

/**
 * Resolves a {@link java.security.cert.X509Certificate}.
 * The code is based on {@link org.apache.xml.security.keys.keyresolver.implementations.X509IssuerSerialResolver},
 * but extended to support multiple {@link XMLX509IssuerSerial} objects per {@link X509Data}.
 */
public class WmX509IssuerSerialResolver extends X509IssuerSerialResolver {

    /**
     * Method engineLookupResolveX509Certificate
     * Resolves this {@link java.security.cert.X509Certificate} if possible.
     *
     * @param element      element
     * @param BaseURI      BaseURI
     * @param storage      storage
     * @return X509Certificate
     * @throws KeyResolverException
     */
    public X509Certificate engineLookupResolveX509Certificate(Element element, String BaseURI, StorageResolver storage)
            throws KeyResolverException {

        X509Data x509data = null;

        // A parsing failure means this element is not one this resolver can handle, so null is
        // returned instead of an exception.
        try {
            x509data = new X509Data(element, BaseURI);
        }
        catch (XMLSignatureException ex) {
            return null;
        }
        catch (XMLSecurityException ex) {
            return null;
        }

        // Only issuer-serial entries are used here; X509Data holding only other content, such as
        // subject names or raw certificates, resolves to null.
        if (!x509data.containsIssuerSerial()) {
            return null;
        }

        int noOfISS = x509data.lengthIssuerSerial();

        try {
            X509Certificate cert = null;
            // Entries are tried in document order. The first verified match is returned, and later
            // entries are never looked up.
            for(int i=0; i<noOfISS; i++) {
                XMLX509IssuerSerial issuerSerial = x509data.itemIssuerSerial(i);
                String issuerName = issuerSerial.getIssuerName();
                BigInteger serialNumber = issuerSerial.getSerialNumber();
                try {
                    cert = (X509Certificate) CertificateManager.getCertificateByIssuerSerial(issuerName, serialNumber);
                    if(cert != null) {
                        // Check that the found certificate's issuer serial matches the requested one
                        X509Data tmp = new X509Data(element.getOwnerDocument());
                        // The certificate's own issuer and serial are wrapped in a fresh X509Data
                        // so both sides are XMLX509IssuerSerial objects compared with its equals.
                        // This rejects a store hit whose issuer or serial does not actually match
                        // the request.
                        tmp.addIssuerSerial(cert.getIssuerDN().getName(), cert.getSerialNumber());
                        if(tmp.itemIssuerSerial(0).equals(issuerSerial)) return cert;
                    }
                }
                catch (CertificateException e) {
                    // A store failure on any entry aborts the whole lookup rather than moving on
                    // to the next entry.
                    throw new KeyResolverException(e.getMessage());
                }
            }
            // Reached only when no entry produced a matching certificate, including when the store
            // returned null for every entry.
            return null;
        }
        catch (XMLSecurityException ex) {
            throw new KeyResolverException("empty", ex);
        }
    }
}
